/*
 * Drives input through the game view and the activity and checks what the engine is handed:
 * touches mapped into game coordinates, a pinch, the back dialog that pauses and ends the game,
 * and the text entry box. Each test starts a game with the title BGM playing, runs 100 ms and
 * clears the log, so only its own calls are read. The view queues events that reach the engine on
 * a frame, so every step runs the looper afterwards.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	private RooneyJActivity activity;

	@Before
	public void start() {
		activity = Engine.startGame();
		SoundManager.playBgm("bundle/bgm/title.ogg");
		Engine.run(100);
		ShadowLog.clear();
	}

	/** one pointer event per frame; the display is 320 x 470, the 3:2 area 318 x 212 at (1, 129) */
	private void touch(int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// Builds the event with x and y precision of 1 and zero for time, meta, button, device,
		// edge, source and flags. The 40 ms run that follows lets a frame hand the queued event
		// over.
		activity.gameView.onTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Engine.run(40);
	}

	@Test
	public void touchesReachTheEngineInGameCoordinates() {
		// Inside the 3:2 area a point maps into a 480 x 320 space. (160, 235) gives (160 − 1) /
		// 318 × 480 = 240 and (235 − 129) / 212 × 320 = 160. (100, 200) gives 99 / 318 × 480 ≈ 149
		// and 71 / 212 × 320 ≈ 107. The area's corners give 0, 0 and 480, 320.
		touch(MotionEvent.ACTION_DOWN, new float[] {160, 235});
		touch(MotionEvent.ACTION_MOVE, new float[] {319, 341});
		touch(MotionEvent.ACTION_POINTER_2_DOWN, new float[] {319, 341}, new float[] {100, 200});
		touch(MotionEvent.ACTION_UP, new float[] {1, 129});
		assertEquals(Arrays.asList("nativeAddTouchEvent 0 240 160 1", "nativeAddTouchEvent 1 480 320 1",
				"nativeAddTouchEvent 0 149 107 2", "nativeAddTouchEvent 2 0 0 1"), Engine.calls("nativeAddTouchEvent"));

		ShadowLog.clear();
		// y = 50 lies above the area, which starts at 129, so a press there never reaches the
		// engine.
		touch(MotionEvent.ACTION_DOWN, new float[] {160, 50});
		assertEquals(0, Engine.calls("nativeAddTouchEvent").size());
		touch(MotionEvent.ACTION_DOWN, new float[] {160, 235});
		// A move out of the area after a press inside is reported with the up's kind, 2, and with
		// y held at 0.
		touch(MotionEvent.ACTION_MOVE, new float[] {160, 50});
		assertEquals(Arrays.asList("nativeAddTouchEvent 0 240 160 1", "nativeAddTouchEvent 2 240 0 1"),
				Engine.calls("nativeAddTouchEvent"));
	}

	@Test
	public void pinchReachesTheEngine() {
		touch(MotionEvent.ACTION_DOWN, new float[] {100, 235});
		touch(MotionEvent.ACTION_POINTER_2_DOWN, new float[] {100, 235}, new float[] {200, 235});
		for (int step = 1; step <= 5; step++) {
			// Each step moves the fingers 30 further apart, from 100 out to 250, so the reported
			// scale stays above 1.
			touch(MotionEvent.ACTION_MOVE, new float[] {100 - 15 * step, 235}, new float[] {200 + 15 * step, 235});
		}
		touch(MotionEvent.ACTION_POINTER_2_UP, new float[] {25, 235}, new float[] {275, 235});
		// One pinch gives one begin and one end, however many scale calls come between them.
		assertEquals(1, Engine.calls("nativeGestureBegin").size());
		assertTrue(Engine.calls("nativeGestureScale 1.").size() > 0);
		assertEquals(1, Engine.calls("nativeGestureEnd").size());
	}

	private AlertDialog back() {
		// The back key is consumed and opens a dialog that cannot be dismissed without a choice.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		return dialog;
	}

	@Test
	public void backAsksBeforeEndingTheGame() {
		AlertDialog dialog = back();
		Engine.run(200);
		// While the dialog shows, no frames run and the BGM is paused.
		assertEquals(0, Engine.calls("nativeMain").size());
		assertFalse(SoundManager.isRunningBgm("bundle/bgm/title.ogg"));

		// The negative button resumes both the frames and the BGM.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Engine.run(200);
		assertTrue(Engine.calls("nativeMain").size() > 0);
		assertTrue(SoundManager.isRunningBgm("bundle/bgm/title.ogg"));

		// The positive button finishes the activity and cleans up the engine exactly once; a menu
		// key after that is still consumed.
		back().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.run(100);
		assertTrue(activity.isFinishing());
		assertEquals(1, Engine.calls("nativeCleanup").size());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

		ShadowLog.clear();
		// A new game after cleanup initializes the engine again before any frames.
		Engine.startGame();
		Engine.run(300);
		assertEquals("nativeInitialize 0", Engine.calls("native").get(0));
		assertTrue(Engine.calls("nativeMain").size() > 0);
	}

	@Test
	public void textEntryHandsTheFilteredTextToTheEngine() {
		RooneyJActivity.showEditText("hello", 1, 10, 20);
		// showEditText works through the looper, so the box is visible only after a run.
		Engine.run(10);
		EditTextWrapper editText = RooneyJActivity.editTextWrapper;
		assertTrue(editText.isVisible());
		assertEquals(View.VISIBLE, editText.getVisibility());
		assertEquals("hello", editText.getTextString());

		editText.setCount(10);
		editText.setHashCode(77);
		// With the count at 10 and the hash code at 77, this text must arrive as abcdefghi: the
		// surrogate pair, U+3042 and the z are not passed on.
		editText.setText("a\uDBB8\uDC00bcdefghi\u3042z");
		editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("nativeIMEComplete abcdefghi 77"), Engine.calls("nativeIMEComplete"));
		assertFalse(editText.isVisible());

		RooneyJActivity.showEditText("enter", 1, 10, 20);
		Engine.run(10);
		// Enter completes the entry just as Done does, and the hash code set earlier still goes
		// with it.
		editText.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		editText.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("nativeIMEComplete abcdefghi 77", "nativeIMEComplete enter 77"),
				Engine.calls("nativeIMEComplete"));

		RooneyJActivity.showEditText("again", 1, 10, 20);
		// Both calls are posted; after the run the later hide wins and the box is GONE.
		RooneyJActivity.hideEditText();
		Engine.run(10);
		assertFalse(editText.isVisible());
		assertEquals(View.GONE, editText.getVisibility());
	}
}
