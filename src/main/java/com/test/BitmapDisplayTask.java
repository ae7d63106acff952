/*
 * Makes a texture from the downloaded bitmap at scale 1, then sets complete and success; texture
 * is assigned first, and the GL calls need the thread with the current GL context.
 */
package com.test;

import android.graphics.Bitmap;

/**
 * FullImageDownloaderの画像をメインスレッドでテクスチャにする.
 */
public class BitmapDisplayTask implements Runnable {
	private final Bitmap bitmap;

	public BitmapDisplayTask(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		FullImageDownloader.texture = TextureLoader.loadTexture(bitmap, 1f);
		FullImageDownloader.complete = true;
		FullImageDownloader.success = true;
	}
}
