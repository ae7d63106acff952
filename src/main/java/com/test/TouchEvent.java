/*
 * Immutable value set once in the constructor; toString gives a compact log form such as
 * TouchEvent(action:0 x:10 y:20 id:1).
 */
package com.test;

/**
 * GLRendererがキューに溜め、次のフレームでNative側へ渡すタッチイベント.
 */
public class TouchEvent {
	/** MotionEvent.ACTION_DOWN / ACTION_MOVE / ACTION_UP */
	final int action;
	/** ゲーム座標 */
	final int x;
	final int y;
	/** ポインタID (1から) */
	final int id;

	public TouchEvent(int action, int x, int y, int id) {
		this.action = action;
		this.x = x;
		this.y = y;
		this.id = id;
	}

	@Override
	public String toString() {
		return "TouchEvent(action:" + action + " x:" + x + " y:" + y + " id:" + id + ")";
	}
}
