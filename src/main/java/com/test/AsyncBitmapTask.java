/*
 * Shared between a loader thread and the renderer: volatile fields publish the decoded bitmap, the
 * error flag and the started state across threads.
 */
package com.test;

import android.graphics.Bitmap;

/**
 * 非同期で読み込む画像の予約.
 */
public class AsyncBitmapTask {
	int imageId;
	String path;
	float scale;
	boolean horo;
	int sender;
	/** 読み込みスレッドを起動済みか */
	volatile boolean running = false;
	/** デコードできなかったとき、GLRendererがやり直させる */
	volatile boolean isDecodeError = false;
	volatile Bitmap bitmap = null;
}
