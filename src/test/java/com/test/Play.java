/*
 * Starts the game as a host would, with the device readied and the surface handed over. It runs a
 * second of frames, then takes the activity through pause, stop and destroy.
 */
package com.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.test.standin.Device;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: the host's part, with Robolectric as the phone (mvn -q test -Dtest=Play). */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() {
		// Echoes every log line, the engine's calls included, to standard output.
		ShadowLog.stream = System.out;
		Device.ready();
		ActivityController<RooneyJActivity> game = Robolectric.buildActivity(RooneyJActivity.class).setup();
		Device.handSurface(game.get().gameView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		game.pause().stop().destroy();
	}
}
