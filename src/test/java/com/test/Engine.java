/*
 * Gives the tests one way to start the game and watch it. startGame readies the device before
 * building the activity, then hands the surface to its view. run advances the main looper's clock
 * so posted frames run. calls reads back the engine calls logged under the shared tag.
 */
package com.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.test.standin.Device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the game started as the start does, and what the engine stand-in received. */
public final class Engine {
	/** the engine's calls that begin with name, in order */
	public static List<String> calls(String name) {
		List<String> calls = new ArrayList<>();
		// Only messages under this tag count, and because the match is on a prefix, "nativeMain"
		// also picks up "nativeMain 0".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rooneyj")) {
			if (item.msg.startsWith(name)) {
				calls.add(item.msg);
			}
		}
		return calls;
	}

	public static RooneyJActivity startGame() {
		Device.ready();
		RooneyJActivity activity = Robolectric.buildActivity(RooneyJActivity.class).setup().get();
		Device.handSurface(activity.gameView);
		return activity;
	}

	/** runs the main looper, and so the frames, for ms milliseconds */
	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
