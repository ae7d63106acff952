/*
 * Checks the background tasks against a local Server. GET and POST results reach the engine on a
 * frame, with the sender and an error code; special senders are kept from the engine. Loaded
 * images become texture calls, and a full-image download fails on a body that is not an image.
 * Each test has its own server, closed after it.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private Server server;

	@Before
	public void start() throws IOException {
		server = new Server();
		Engine.startGame();
	}

	@After
	public void stop() {
		server.close();
	}

	@Test
	public void getResultsReachTheEngineOnTheNextFrame() throws InterruptedException {
		server.answer = "hello";
		AsyncTaskRunner.connectGet(server.url("/news"), 7);
		Server.until(() -> Engine.calls("nativeSendTaskData").size() == 1);
		// The body "hello" is 5 bytes long, and error 0 marks a normal answer.
		assertEquals("nativeSendTaskData length=5 sender=7 error=0", Engine.calls("nativeSendTaskData").get(0));
		assertTrue(server.agents.get(0).startsWith("Million/100 ("));

		// A 500 still delivers the 5-byte body, with the status as the error; a refused connection
		// on port 1 gives no data and error -1. The two finish in either order, so the checks use
		// contains.
		server.status = 500;
		AsyncTaskRunner.connectGet(server.url("/news"), 8);
		AsyncTaskRunner.connectGet("http://127.0.0.1:1/", 9);
		Server.until(() -> Engine.calls("nativeSendTaskData").size() == 3);
		assertTrue(Engine.calls("nativeSendTaskData").contains("nativeSendTaskData length=5 sender=8 error=500"));
		assertTrue(Engine.calls("nativeSendTaskData").contains("nativeSendTaskData length=0 sender=9 error=-1"));
	}

	@Test
	public void postsWaitTheirTurnAndSpecialSendersSkipTheEngine() throws InterruptedException {
		AsyncTaskRunner.connectPost(server.url("/a"), "p=1", 11);
		AsyncTaskRunner.connectPost(server.url("/b"), "p=2", 12);
		// Waiting for the second post's result and then finding both requests in call order shows
		// that posts go out one after the other.
		Server.until(() -> Engine.calls("nativeSendTaskData length=0 sender=12").size() == 1);
		assertEquals(Arrays.asList("/a p=1", "/b p=2"), server.requests);

		AsyncTaskRunner.connectPost(server.url("/token"), "t", 100000);
		// Sender 100000's request is sent, but after its task leaves the done list and more frames
		// run, no result reaches the engine.
		Server.until(() -> server.requests.size() == 3 && AsyncTaskRunner.getDoneConnectTaskList().isEmpty());
		Engine.run(100);
		assertEquals(0, Engine.calls("nativeSendTaskData length=0 sender=100000").size());
	}

	private static void savePng(String path, int width, int height) throws IOException {
		FileUtils.getFile(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(FileUtils.getFile(path))) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void imagesBecomeTexturesForTheEngine() throws Exception {
		savePng("save/img/card.png", 30, 20);
		AsyncTaskRunner.putLoadBitmapAsync(5, "save/img/card.png", 1f, false, 9);
		Server.until(() -> Engine.calls("nativeSendTextureData").size() == 1);
		// At scale 1 a 30 x 20 image gives both size and texture size 30 x 20, the scale printed
		// as 1.000, and a positive texture id.
		assertTrue(Engine.calls("nativeSendTextureData").get(0).matches("nativeSendTextureData 5 [1-9]\\d* 30 20 30 20 1.000 0 9"));

		// This renderer turns any-size textures off, so at scale 0.5 the 15 x 10 image goes into a
		// 16 x 16 texture, the next powers of two.
		DeviceInfo.setVariousSwitchFromRenderer("Adreno");
		AsyncTaskRunner.putLoadBitmapAsync(6, "save/img/card.png", 0.5f, true, 9);
		Server.until(() -> Engine.calls("nativeSendTextureData").size() == 2);
		assertTrue(Engine.calls("nativeSendTextureData").get(1).matches("nativeSendTextureData 6 [1-9]\\d* 15 10 16 16 0.500 1 9"));

		try (FileOutputStream out = new FileOutputStream(FileUtils.getFile("save/img/broken.png"))) {
			out.write("not an image".getBytes());
		}
		AsyncTaskRunner.putLoadBitmapAsync(7, "save/img/broken.png", 1f, false, 9);
		// Two logged attempts on the broken file show it is tried again, yet no further texture
		// call follows.
		Server.until(() -> loads("save/img/broken.png") >= 2);
		assertEquals(2, Engine.calls("nativeSendTextureData").size());
		AsyncTaskRunner.getBitmapTaskList().clear();
	}

	private static int loads(String path) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Debug.TAG)) {
			// Counts only the debug log lines for this path at sender 9.
			count += item.msg.equals("loadBitmapAsync path:[" + path + "], sender:9") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void fullImageEndsAsAFailedLoad() throws InterruptedException {
		// Resets the downloader, so isComplete and isSuccess speak only of this request.
		FullImageDownloader.dispoaseData();
		server.answer = "hidden image";
		// Sender 10001 routes the answer to FullImageDownloader, and nothing is handed to the
		// engine.
		AsyncTaskRunner.connectGet(server.url("/full"), 10001);
		Server.until(FullImageDownloader::isComplete);
		assertFalse(FullImageDownloader.isSuccess());
		List<String> calls = Engine.calls("nativeSendTaskData");
		assertEquals(0, calls.size());
	}
}
