/*
 * Checks the sound and video parts through a started activity and the media shadows. It covers BGM
 * from bundle and save, loop seeking, volumes and mute, the sound effect pool, voices, files that
 * fail to load, the movie over the game, and what pause and resume do. The sound state is static,
 * so the @Before resets it. A create listener keeps the newest MediaPlayer so the tests can read
 * its state.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.test.standin.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private static final String BGM = "bundle/bgm/title.ogg";
	private ActivityController<RooneyJActivity> game;
	private MediaPlayer lastPlayer;

	@Before
	public void start() {
		Device.ready();
		game = Robolectric.buildActivity(RooneyJActivity.class).setup();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
		// the sound state is static: each test starts from sound running and no BGM
		SoundManager.resume();
		SoundManager.stopBgm();
	}

	private static String saveFile(String path) throws IOException {
		File file = FileUtils.getFile(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3});
		}
		return file.getAbsolutePath();
	}

	private static ShadowSoundPool pool() throws ReflectiveOperationException {
		// The pool is a private static field, read by reflection so its shadow can be inspected;
		// it is read fresh on each call because it can be replaced.
		java.lang.reflect.Field field = SoundManager.class.getDeclaredField("_soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(null));
	}

	@Test
	public void bgmPlaysFromBundleAndSaveAndStops() throws IOException {
		SoundManager.playBgm(BGM);
		assertTrue(SoundManager.isRunningBgm(BGM));
		MediaPlayer first = lastPlayer;
		SoundManager.playBgm(BGM);
		// Asking for the BGM that is already playing makes no new player.
		assertSame(first, lastPlayer);

		saveFile("save/bgm/event.ogg");
		SoundManager.playBgm("save/bgm/event.ogg");
		assertTrue(SoundManager.isRunningBgm("save/bgm/event.ogg"));
		assertFalse(SoundManager.isRunningBgm(BGM));

		SoundManager.stopBgm();
		// After a stop, pause and resume do not bring the BGM back.
		SoundManager.pause();
		SoundManager.resume();
		assertFalse(SoundManager.isRunningBgm("save/bgm/event.ogg"));

		Context context = RooneyJActivity.getAppContext();
		// With other music active, a pause and resume makes the next BGM only prepare, not start.
		shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		game.pause().resume();
		SoundManager.playBgm(BGM);
		assertFalse(SoundManager.isRunningBgm(BGM));
		assertTrue(shadowOf(lastPlayer).getState() == ShadowMediaPlayer.State.PREPARED);
	}

	@Test
	public void loopSeeksBackByTheOvershoot() {
		// The loop file holds "title 0.5 1.5". At 1520 ms the overshoot past 1500 is 20, so the
		// player seeks back to 500 + 20 = 520. 900 ms later it is at 1420, short of the end, so
		// repeatcheck leaves it there.
		SoundManager.playBgm(BGM);
		Engine.run(1520);
		SoundManager.repeatcheck();
		// A zero-length run carries out only what is already due.
		Engine.run(0);
		assertEquals(520, lastPlayer.getCurrentPosition());
		Engine.run(900);
		SoundManager.repeatcheck();
		assertEquals(1420, lastPlayer.getCurrentPosition());
	}

	@Test
	public void volumesMuteAndSoundEffects() throws Exception {
		SoundManager.playBgm(BGM);
		SoundManager.setBgmVolume(0.5f);
		assertEquals(0.5f, shadowOf(lastPlayer).getLeftVolume(), 0);
		// Mute drops the player to 0, and unmuting brings back the 0.5 set before.
		SoundManager.setMute(true);
		assertEquals(0f, shadowOf(lastPlayer).getLeftVolume(), 0);
		SoundManager.setMute(false);
		assertEquals(0.5f, shadowOf(lastPlayer).getLeftVolume(), 0);

		String se = saveFile("save/se/0.ogg");
		SoundManager.setSeVolume(0.25f);
		SoundManager.playSe("save/se/0.ogg");
		SoundManager.playSe("save/se/0.ogg");
		List<ShadowSoundPool.Playback> plays = pool().getPathPlaybacks(se);
		assertEquals(2, plays.size());
		// The same file played twice reuses one loaded sound and takes the SE volume.
		assertEquals(plays.get(0).soundId, plays.get(1).soundId);
		assertEquals(0.25f, plays.get(1).leftVolume, 0);

		ShadowSoundPool before = pool();
		// Together with 0.ogg this makes 14 distinct files, and the pool is kept; the 15th makes
		// sePoolUnloadCheck replace the pool.
		for (int i = 1; i < 14; i++) {
			saveFile("save/se/" + i + ".ogg");
			SoundManager.playSe("save/se/" + i + ".ogg");
		}
		SoundManager.sePoolUnloadCheck();
		assertSame(before, pool());
		saveFile("save/se/14.ogg");
		SoundManager.playSe("save/se/14.ogg");
		SoundManager.sePoolUnloadCheck();
		assertNotSame(before, pool());
	}

	@Test
	public void voicePlaysAndStops() {
		SoundManager.loadVoice(BGM);
		SoundManager.playVoice();
		assertTrue(SoundManager.isPlayAppSound());
		SoundManager.stopVoice();
		assertFalse(SoundManager.isPlayAppSound());
		// A missing voice file plays nothing.
		SoundManager.loadVoice("save/voice/missing.ogg");
		SoundManager.playVoice();
		assertFalse(SoundManager.isPlayAppSound());
	}

	@Test
	public void filesThatFailToLoadLeaveNoPlayerToStart() throws IOException {
		// a phone throws when an unprepared player is started
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		for (String path : new String[] {"save/voice/broken.ogg", "save/bgm/broken.ogg"}) {
			// Each path's data source throws IOException, so neither player ever becomes prepared.
			ShadowMediaPlayer.addException(DataSource.toDataSource(saveFile(path)), new IOException("no media"));
		}
		SoundManager.loadVoice("save/voice/broken.ogg");
		SoundManager.playVoice();
		assertFalse(SoundManager.isPlayAppSound());

		SoundManager.playBgm(BGM);
		// The failed BGM leaves nothing playing. playCurrentBgm then brings back the bundle BGM,
		// so the failed path did not take its place.
		SoundManager.playBgm("save/bgm/broken.ogg");
		assertFalse(SoundManager.isPlayAppSound());
		SoundManager.playCurrentBgm();
		assertTrue(SoundManager.isRunningBgm(BGM));
	}

	private VideoView video() {
		FrameLayout frame = (FrameLayout) game.get().gameView.getParent();
		// While a movie is shown, the game view's parent holds the VideoView as its second child.
		return frame.getChildCount() > 1 ? (VideoView) frame.getChildAt(1) : null;
	}

	@Test
	public void movieShowsOverTheGameAndEnds() {
		SoundManager.playBgm(BGM);
		RooneyJActivity.playVideo("movie/op");
		ShadowVideoView shadow = shadowOf(video());
		assertEquals("android.resource://com.valvirio.million_tw/" + 0x7f050000, shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertTrue(RooneyJActivity.isPlayingVideo());
		// The BGM stops while the movie plays.
		assertFalse(SoundManager.isRunningBgm(BGM));

		video().seekTo(1200);
		game.pause();
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		// Seeking to 0 while paused does not stick: resume returns to the 1200 ms held at pause.
		video().seekTo(0);
		game.resume();
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(1200, video().getCurrentPosition());

		// On completion the VideoView is removed and the BGM starts again.
		shadow.getOnCompletionListener().onCompletion(null);
		assertEquals(null, video());
		assertFalse(RooneyJActivity.isPlayingVideo());
		assertTrue(SoundManager.isRunningBgm(BGM));
	}

	@Test
	public void pauseAndResumeTakeSoundVideoAndTextEntry() {
		SoundManager.playBgm(BGM);
		RooneyJActivity.showEditText("name", 1, 0, 0);
		Engine.run(10);
		ShadowLog.clear();
		// Pause stops the BGM, hides the text box and hands its text to the engine as complete;
		// resume restarts the BGM.
		game.pause();
		assertFalse(SoundManager.isRunningBgm(BGM));
		assertFalse(RooneyJActivity.editTextWrapper.isVisible());
		assertEquals(1, Engine.calls("nativeIMEComplete name").size());
		game.resume();
		assertTrue(SoundManager.isRunningBgm(BGM));

		Context context = RooneyJActivity.getAppContext();
		// While the keyguard restricts input, resume leaves the video paused and does not restart
		// the BGM, even after the video is hidden.
		shadowOf((android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		RooneyJActivity.playVideo("movie/op");
		game.pause().resume();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video()).getCurrentVideoState());
		RooneyJActivity.hideVideoView();
		game.pause().resume();
		assertFalse(SoundManager.isRunningBgm(BGM));
	}
}
