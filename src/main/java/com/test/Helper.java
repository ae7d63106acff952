/*
 * Loads library rooneyj on first use of the class; both arrays come from native code.
 */
package com.test;

/**
 * Native側が持つプレイヤーのログイン情報 (NUL終端のC文字列).
 */
public class Helper {
	static {System.loadLibrary("rooneyj");}

	public static native byte[] getLoginId();

	public static native byte[] getLoginPass();
}
