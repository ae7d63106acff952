/*
 * Ends text entry when the keyboard sends Done or Enter: it hides the soft keyboard, then calls
 * finishInput on the wrapped field.
 */
package com.test;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * キーボードの完了(Done / Enter)で入力を終了する.
 */
public class ImeActionListener implements TextView.OnEditorActionListener {
	private final EditTextWrapper editText;
	private final InputMethodManager manager;

	public ImeActionListener(EditTextWrapper editText, InputMethodManager manager) {
		this.editText = editText;
		this.manager = manager;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Enterは押下と離しの2回来るので、押下だけを1回として扱う
		boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
			// Other actions return false so the default handling still runs.
			return false;
		}
		if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
			// The Enter release is consumed without finishing a second time.
			return true;
		}
		manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editText.finishInput();
		return true;
	}
}
