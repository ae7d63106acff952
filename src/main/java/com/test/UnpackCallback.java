/*
 * Single callback taking each extracted file's name and full contents.
 */
package com.test;

/**
 * FileUtils.unpackが展開した各ファイルを受け取る.
 */
public interface UnpackCallback {
	void onUnpackEvent(String name, byte[] data);
}
