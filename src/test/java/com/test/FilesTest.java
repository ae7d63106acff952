/*
 * Checks the file helpers against a real activity's root directory: existence checks across assets
 * and the save tree, building paths, and making, renaming and removing files. It also covers the
 * packed-file reader, the log and flag files, asset loading and the device-info switches. Each
 * test starts from the @Before, which readies the device, builds the activity and makes the save
 * directory that the helpers here write into.
 */
package com.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.test.standin.Device;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	@Before
	public void start() {
		Device.ready();
		Robolectric.buildActivity(RooneyJActivity.class).setup();
		// pack writes straight into save/ without making it, so the directory must exist before
		// any test runs.
		FileUtils.mkdir("save");
	}

	private static void save(String path, String text) throws IOException {
		File file = FileUtils.getFile(path);
		// Nested paths such as save/database/master_card need their parent directories made before
		// the write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void existsLooksInAssetsOrTheRootDirectory() throws IOException {
		assertTrue(FileUtils.exists("bundle/bgm_loop.txt"));
		assertFalse(FileUtils.exists("bundle/none.txt"));
		assertFalse(FileUtils.exists("save/data.bin"));
		save("save/data.bin", "x");
		assertTrue(FileUtils.exists("save/data.bin"));
		// A path that starts with neither bundle/ nor save/ must throw rather than return false.
		try {
			FileUtils.exists("data.bin");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void filesUnderTheRootDirectory() throws IOException {
		String root = RooneyJActivity.getRootDirNameString();
		assertEquals(root + "/save/a", FileUtils.getAbsolutePath("save/a"));
		assertEquals(new File(root, "save/a"), FileUtils.getFile("save/a"));
		// mkdir is true only when it makes the directory, so a second call on the same path gives
		// false.
		assertTrue(FileUtils.mkdir("save/dir"));
		assertFalse(FileUtils.mkdir("save/dir"));
		assertTrue(FileUtils.getFile("save/dir").isDirectory());
		save("save/a", "1");
		assertTrue(FileUtils.renameFile("save/a", "save/b"));
		assertFalse(FileUtils.getFile("save/a").exists());
		// removeFile reports false once the file is already gone.
		assertTrue(FileUtils.removeFile("save/b"));
		assertFalse(FileUtils.removeFile("save/b"));

		String[] data = {"save/database/master_card", "save/database/master_combo", "save/appdata/save_version",
				"save/appdata/save_appdata"};
		for (String path : data) {
			save(path, "1");
		}
		// The three removals together must take all four files listed above.
		FileUtils.removeMasterDataFile();
		FileUtils.removeVersionFile();
		FileUtils.removeAppDataFile();
		for (String path : data) {
			assertFalse(path, FileUtils.getFile(path).exists());
		}
	}

	/**
	 * Writes a file in the layout unpack reads: two signature bytes, the ints 0, 1 and 0, and the
	 * entry count. Then, for each entry, its name length, name and data length; after all the
	 * names comes each entry's data, preceded by one zero byte. Lengths are char counts, which
	 * match byte counts only for the ASCII text used here.
	 */
	private static File pack(int signature, String... namesAndData) throws IOException {
		File file = FileUtils.getFile("save/pack.rj");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(signature >> 8);
			out.write(signature & 0xff);
			out.writeInt(0);
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(namesAndData.length / 2);
			for (int i = 0; i < namesAndData.length; i += 2) {
				out.writeInt(namesAndData[i].length());
				out.write(namesAndData[i].getBytes());
				out.writeInt(namesAndData[i + 1].length());
			}
			for (int i = 1; i < namesAndData.length; i += 2) {
				out.write(0);
				out.write(namesAndData[i].getBytes());
			}
		}
		return file;
	}

	@Test
	public void unpackHandsEachFileInOrder() throws IOException {
		List<String> names = new ArrayList<>();
		List<String> contents = new ArrayList<>();
		UnpackCallback callback = (name, data) -> {
			names.add(name);
			contents.add(new String(data));
		};
		assertTrue(FileUtils.unpack(pack(('R' << 8) | 'J', "card/1.png", "abc", "text/rule.txt", "rules"), callback));
		assertEquals(List.of("card/1.png", "text/rule.txt"), names);
		assertEquals(List.of("abc", "rules"), contents);

		// Only the signature's low byte differs here, and that is enough for unpack to refuse the
		// file.
		assertFalse(FileUtils.unpack(pack(('R' << 8) | 'K', "a", "b"), callback));
		assertFalse(FileUtils.unpack(FileUtils.getFile("save/none.rj"), callback));
		// cut inside a header number, then inside a name's length
		byte[] whole = Files.readAllBytes(pack(('R' << 8) | 'J', "a", "b").toPath());
		// The header before the count is 2 + 3 × 4 = 14 bytes. So the count spans bytes 14 to 18
		// and a cut at 16 splits it; the first name length spans 18 to 22, and a cut at 20 splits
		// that.
		for (int cut : new int[] {16, 20}) {
			Files.write(FileUtils.getFile("save/pack.rj").toPath(), Arrays.copyOf(whole, cut));
			assertFalse(FileUtils.unpack(FileUtils.getFile("save/pack.rj"), callback));
		}
		// None of the failed unpacks may call back, so only the first pack's two names remain.
		assertEquals(2, names.size());
	}

	@Test
	public void logAndFlagFiles() throws IOException {
		FileUtils.debugSaveLog("engine stopped");
		String[] log = new String(Files.readAllBytes(FileUtils.getFile("save/rjlog.txt").toPath())).split("\n");
		// The first log line is a timestamp in the form yyyy.MM.dd at HH:mm:ss followed by more
		// text; the message comes on its own next line.
		assertTrue(log[0], log[0].matches("\\d{4}\\.\\d{2}\\.\\d{2} at \\d{2}:\\d{2}:\\d{2} .+"));
		assertEquals("engine stopped", log[1]);

		Context context = RooneyJActivity.getAppContext();
		assertFalse(FileUtils.isCpiFile(context));
		assertFalse(FileUtils.isRuleFile(context));
		FileUtils.cpiFileSave(context);
		FileUtils.ruleFileSave(context);
		assertTrue(FileUtils.isCpiFile(context));
		assertTrue(FileUtils.isRuleFile(context));
	}

	@Test
	public void assetsLoadOrFailLoudly() {
		assertArrayEquals("title 0.5 1.5\n".getBytes(), AssetLoader.loadBytes("bundle/bgm_loop.txt"));
		// A file that is not an image gives null, not an exception.
		assertNull(AssetLoader.loadImage("bundle/bgm_loop.txt"));
		try {
			AssetLoader.loadBytes("bundle/none.txt");
			fail();
		} catch (AssertionError expected) {
			// A missing asset fails with an AssertionError whose message is empty.
			assertEquals("", expected.getMessage());
		}
	}

	@Test
	public void deviceInfo() {
		DeviceInfo.setAppVersion("1.2");
		// The user agent is the prefix and the version, then device, product and release in
		// parentheses, then the build fingerprint.
		assertEquals("Million/1.2 (" + Build.DEVICE + "; " + Build.PRODUCT + "; " + Build.VERSION.RELEASE + ") "
				+ Build.FINGERPRINT, DeviceInfo.getUserAgent());

		// These renderer names turn the any-size-texture switch off. The next three turn it on and
		// also leave the framebuffer switch at 1.
		for (String renderer : new String[] {"Adreno 200", "Adreno", "PowerVR SGX 540"}) {
			DeviceInfo.setVariousSwitchFromRenderer(renderer);
			assertEquals(renderer, 0, DeviceInfo.isAnySizeOfTexture());
		}
		for (String renderer : new String[] {"Adreno 205", "Mali-400", "Stand-in GPU"}) {
			DeviceInfo.setVariousSwitchFromRenderer(renderer);
			assertEquals(renderer, 1, DeviceInfo.isAnySizeOfTexture());
			assertEquals(1, DeviceInfo.isFramebufferOne());
		}

		ShadowBuild.setModel("SHW-M110S");
		assertTrue(DeviceInfo.isKeepMovie());
		// The keep-movie switch follows Build.MODEL, so only the first model set here turns it on.
		ShadowBuild.setModel("Nexus One");
		assertFalse(DeviceInfo.isKeepMovie());

		DeviceInfo.setDeviceId("358240051111110");
		// A null id leaves the earlier id in place.
		DeviceInfo.setDeviceId(null);
		assertEquals("358240051111110", DeviceInfo.getDeviceId());
	}
}
