/*
 * Calls hideIme on the shared input field, then hides the soft keyboard from that field's window;
 * it touches views, so it must run on the UI thread.
 */
package com.test;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * テキスト入力を終了してソフトキーボードを隠す.
 */
public class HideEditTextTask implements Runnable {
	@Override
	public void run() {
		EditTextWrapper editText = RooneyJActivity.editTextWrapper;
		editText.hideIme();
		InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
