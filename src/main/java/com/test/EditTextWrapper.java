/*
 * A single-line text field placed inside its own LinearLayout, which is added over the activity's
 * content and kept off-screen and GONE until it is shown. Callers set the byte limit with setCount
 * and an id with setHashCode, then show the field with setVisible and moveShowScreen. Moving the
 * field only changes the margins of lp, the layout params it was added with. When finishInput,
 * hideIme or a key-down ahead of the IME ends input, the text is filtered by removeIllustChars and
 * sent with the id to nativeIMEComplete.
 */
package com.test;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * テキスト入力用のエディットテキスト.
 * 入力された文字列は文字数制限をかけてNative側へ渡します。
 */
public class EditTextWrapper extends EditText {
	private boolean visible = false;
	/** 入力完了時にNative側へ渡すハッシュコード */
	private int imeHashCode = 0;
	/**
	 * This is the budget that removeIllustChars enforces, counted in Shift_JIS bytes rather than
	 * characters, and it defaults to 10.
	 */
	private int count = 10;
	/**
	 * This is the same object passed to addView, so changing its margins moves the field within
	 * its LinearLayout.
	 */
	private LinearLayout.LayoutParams lp;
	private int marginLeft;
	private int marginTop;
	
	/**
	 * EditTextWrapperのコンストラクタ
	 * @param activity
	 * @param str デフォルトの文字列
	 * @param marginLeft 表示時の左マージン
	 * @param marginTop 表示時の上マージン
	 */
	public EditTextWrapper(Activity activity, String str, int marginLeft, int marginTop){
		super(activity);
		// 画面サイズにオフセットを加えた大きさにする
		int sw = GLRenderer.getScreenWidth() + GLRenderer.getScreenOffsetX();
		// The size is the renderer's screen size plus its offset; for example, 720+0 by 1280+40
		// gives a 720x1320 layout.
		int sh = GLRenderer.getScreenHeight() + GLRenderer.getScreenOffsetY();
		setVisibility(View.GONE);
		setMinimumWidth(sw);
		// A minimum of sw and a maximum of sw+1 pin the field's width to about the screen width.
		setMaxWidth(sw+1);
		// ime のオプションを選択．現状enter=終了にする．
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		// OR-ing keeps the IME_ACTION_DONE set on the previous line while adding the no-accessory
		// flag, whereas setting the flag alone would drop the done action.
		setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);
		// 既存文字を入れておく．
		setText(str);
		// 1行だけ．
		setMaxLines(1);
		setInputType(InputType.TYPE_CLASS_TEXT);
		//顔文字、アイコンを入力できないようにします
		final Bundle extras = getInputExtras(true);
		// getInputExtras(true) creates the bundle if it does not exist yet, so these puts never
		// run on null.
		extras.putBoolean("allowEmoji", false);
		extras.putBoolean("allowDecoEmoji", false);
		// コンテキストに乗せる．
		LinearLayout linear = new LinearLayout(activity);
		// 一旦，画面外に置いて隠しておく
		LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(sw,sh);
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		// A 2000px top margin places the field far below the visible area while it is hidden.
		l_params.setMargins(0, 2000, 0, 0);
		linear.addView(this, l_params);
		activity.addContentView(linear, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// キーボード操作用
		final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
		// enter で終了を監視する．
		setOnEditorActionListener(new ImeActionListener(this, manager));
		lp = l_params;
		// Because lp and l_params are the same object, this replaces the 2000px margin after
		// addView, so the stored margins are already the show position even though the field stays
		// GONE.
		lp.setMargins(marginLeft, marginTop, 0, 0);
		setGravity(Gravity.TOP | Gravity.LEFT);
	}
	
	/**
	 * This runs the same steps as hideIme: hide the field, move it off-screen, then send the
	 * filtered text with imeHashCode to native.
	 */
	final void finishInput(){		
		// 表示を消す．
		setVisible(false);
		//今度はもっと奥に隠す．
		moveScreenOut();
		// キー処理を呼び出す．
		nativeIMEComplete(removeIllustChars(getTextString()), imeHashCode);
	}
	
	/**
	 * テキスト文字列を返す．
	 * @return
	 */
	public String getTextString(){
		return getText().toString();
	}
	/**
	 * 位置を更新する（処理なし）．
	 * @param y
	 */
	public void updatePosition(int y){
	}
	/**
	 * 入力を終了してIMEを隠す．
	 */
	public void hideIme(){
		// 表示を消す．
		setVisible(false);
		//今度はもっと奥に隠す．
		moveScreenOut();
		// キー処理を呼び出す．
		nativeIMEComplete(removeIllustChars(getTextString()), imeHashCode);
	}
	/**
	 * 表示されているかどうかを返す．
	 * @return
	 */
	public boolean isVisible(){
		return visible;
	}
	public void moveScreenOut(){
		lp.setMargins(0, 2000, 0, 0);
	}
	public void moveShowScreen(){
		lp.setMargins(marginLeft, marginTop, 0, 0);
	}

	/**
	 * IMEへのキー入力前に入力を終了する．
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Runs for every key press that reaches here; its release doesn't hand the input to native
		// again.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			finishInput();
		}
		// The key still goes on to the normal EditText handling after native has received the
		// text.
		return super.onKeyPreIme(keyCode, event);
	}
	
	/**
	 * EditTextにある文字列からイラスト文字を削除して返す
	 * @return
	 */
	public String removeIllustChars(String str){
		char[] chars = str.toCharArray();
		StringBuffer newStr = new StringBuffer();
		int size = 0;
		// The loop steps by code point, advancing 2 chars for a surrogate pair and 1 otherwise.
		for(int i = 0; i < chars.length; i += Character.charCount(Character.codePointAt(chars, i))){
			int codePoint = Character.codePointAt(chars, i);
			Debug.log("EditTextWrapper#closeIme( %d :  %x : %s)",(int)chars[i],(int)chars[i],chars[i]);
			/* 上位サロゲートが U+DBB7〜U+DBBB の私用領域の文字(絵文字)を削除する */
            if ('\udbb7' <= chars[i] && '\udbbb' >= chars[i]){
            	// The loop advances by the code point's char count, so the whole pair is dropped
            	// rather than leaving a lone low surrogate behind.
            	continue;
            }
            char[] cp_ary = Character.toChars(codePoint);			

			// Shift_JISでのバイト数を文字数として数える
			int cp_len = 1;
	        try {
	            // For example, an ASCII letter is 1 byte and a full-width kana is 2, so with count
	            // 10 at most five kana are kept. If encoding fails, cp_len stays 1.
	            cp_len = String.valueOf(cp_ary).getBytes("Shift_JIS").length;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        Debug.log("EditTextWrapper#checkLength size = %d",cp_len);
	        
			// Stops at the first code point that would exceed count, so no later character is
			// appended even if it would fit, and a count of 0 gives an empty string.
			if(count < size + cp_len){
				break;
			}
			size += cp_len;
	        newStr.append(cp_ary);
    	}
		return newStr.toString();
	}
	
	/**
	 * 対応するJNIコール．
	 */
	public native void nativeIMEComplete(String str, int id);
	
	/**
	 * コンテントを変更．
	 */
	public void setText (String text){
		super.setText(text);
	}
	
	/**
	 * 入力できる最大文字数(Shift_JISのバイト数)を設定する
	 * @param count
	 */
	public void setCount(int count){
		this.count = count;
	}
	
	public void setHashCode(int hashCode){
		// This value is passed back unchanged with the text to nativeIMEComplete.
		imeHashCode = hashCode;
	}
	
	public void setType(int type){
		// The type argument is ignored, and every call sets plain text input.
		setInputType(InputType.TYPE_CLASS_TEXT);
	}
	
	/**
	 * 表示状態を変更．
	 * @param v
	 */
	public void setVisible(boolean v){
		visible = v;
		// GONE is used rather than INVISIBLE, so the hidden field takes no layout space.
		setVisibility(v ? View.VISIBLE : View.GONE);
	}
}
