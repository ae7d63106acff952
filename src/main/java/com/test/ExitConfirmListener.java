/*
 * Ignores which button was pressed; it stops the game view, then releases sound, then finishes the
 * activity, in that order.
 */
package com.test;

import android.content.DialogInterface;

/**
 * 終了確認ダイアログのYESボタン. ゲームを終了する.
 */
public class ExitConfirmListener implements DialogInterface.OnClickListener {
	private final RooneyJActivity activity;

	public ExitConfirmListener(RooneyJActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Debug.log("ExitConfirmListener 終了します");
		activity.gameView.finish();
		SoundManager.release();
		activity.finish();
	}
}
