/*
 * Fills the shared input field with defMessage and a line limit, sets its top and left margins to
 * x and y, shows it, focuses it and asks for the soft keyboard. Its layout params must be
 * MarginLayoutParams or the cast throws ClassCastException. It touches views, so it must run on
 * the UI thread.
 */
package com.test;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * テキスト入力欄を表示してソフトキーボードを出す.
 */
public class ShowEditTextTask implements Runnable {
	private final int maxLines;
	private final String defMessage;
	private final int x;
	private final int y;

	public ShowEditTextTask(int maxLines, String defMessage, int x, int y) {
		this.maxLines = maxLines;
		this.defMessage = defMessage;
		this.x = x;
		this.y = y;
	}

	@Override
	public void run() {
		EditTextWrapper editText = RooneyJActivity.editTextWrapper;
		editText.setText(defMessage);
		editText.setMaxLines(maxLines);
		((ViewGroup.MarginLayoutParams) editText.getLayoutParams()).setMargins(x, y, 0, 0);
		editText.setVisible(true);
		editText.requestFocus();
		InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
