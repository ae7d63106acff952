/*
 * Runs the whole start-up through Engine and checks the engine's calls: initialization first, then
 * only frames, and no frames after deactivation. The test methods run in name order.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@Test
	public void startInitializesTheEngineThenRunsFrames() {
		RooneyJActivity activity = Engine.startGame();
		Engine.run(1000);
		List<String> calls = Engine.calls("native");
		assertEquals("nativeInitialize 0", calls.get(0));
		// At least 20 frames in 1000 ms means a frame every 50 ms or less.
		assertTrue(Engine.calls("nativeMain 0").size() >= 20);
		assertEquals(calls.size() - 1, Engine.calls("nativeMain").size());
		assertTrue(activity.gameView.running);
	}

	@Test
	public void stopsFramesWhenDeactivated() {
		RooneyJActivity activity = Engine.startGame();
		Engine.run(200);
		activity.gameView.deactivate();
		// These 100 ms let frames already posted finish before the log is cleared, so only calls
		// made after deactivation count.
		Engine.run(100);
		ShadowLog.clear();
		Engine.run(500);
		assertEquals(0, Engine.calls("nativeMain").size());
	}
}
