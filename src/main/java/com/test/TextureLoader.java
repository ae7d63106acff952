/*
 * Builds a GL texture from a Bitmap: it scales it, pads it to power-of-two sizes when the device
 * requires that, then uploads it with linear filtering. The GLES calls need the thread that owns
 * the current GL context.
 */
package com.test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES11;
import android.opengl.GLUtils;

/**
 * BitmapからGLテクスチャを作る.
 */
public class TextureLoader {
	public static Texture loadTexture(Bitmap bitmap, float scale) {
		Texture texture = new Texture();
		// Each side is at least 1 pixel even if scale rounds it to zero; for example, 300x200 at
		// 0.5 gives 150x100.
		texture.width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		texture.height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		texture.texWidth = texture.width;
		texture.texHeight = texture.height;
		// 任意サイズのテクスチャを扱えない機種は2の累乗にする
		if (DeviceInfo.isAnySizeOfTexture() == 0) {
			// Smallest power of two not below the size: 150 gives highestOneBit(299) = 256, while
			// 128 gives highestOneBit(255) = 128.
			texture.texWidth = Integer.highestOneBit(texture.width * 2 - 1);
			texture.texHeight = Integer.highestOneBit(texture.height * 2 - 1);
		}
		Bitmap image = bitmap;
		if (texture.width != bitmap.getWidth() || texture.height != bitmap.getHeight()) {
			image = Bitmap.createScaledBitmap(bitmap, texture.width, texture.height, true);
		}
		if (texture.texWidth != texture.width || texture.texHeight != texture.height) {
			Bitmap canvasBitmap = Bitmap.createBitmap(texture.texWidth, texture.texHeight, Bitmap.Config.ARGB_8888);
			// The image sits at the top-left of a larger, initially transparent bitmap, so texture
			// coordinates must use width/texWidth and height/texHeight.
			new Canvas(canvasBitmap).drawBitmap(image, 0, 0, null);
			image = canvasBitmap;
		}

		int[] ids = new int[1];
		GLES11.glGenTextures(1, ids, 0);
		texture.texId = ids[0];
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture.texId);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, image, 0);
		Debug.log("loadTexture texId:%d %dx%d tex:%dx%d", texture.texId, texture.width, texture.height, texture.texWidth, texture.texHeight);
		return texture;
	}
}
