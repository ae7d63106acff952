/*
 * Holds the result of one full-size image load as static state: callers poll it through
 * isComplete, isSuccess and getData, and reset it with dispoaseData.
 */
package com.test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.valvirio.million.util.Crypt;

public class FullImageDownloader {
	static boolean success = false;
	static boolean complete = false;
	static Texture texture;
	public static void LoadTexture(byte[] data){
		try{
			// The bytes are decrypted with Crypt before bitmap decoding. An undecodable result or
			// any exception marks the load as complete and failed.
			data = Crypt.decode(data, "YOUR_CRYPT_KEY_0".getBytes());
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp == null) {
				complete = true;
				success = false;
				return;
			}else{
				texture = null;
				// Here only the texture is cleared and a BitmapDisplayTask is posted; complete and
				// success stay unchanged.
				handler.post(new BitmapDisplayTask(bmp));
			}
		}catch(Exception e){
			complete = true;
			success = false;
		}
	}
	/**
	 * new Handler() binds to the looper of the thread that first initialises this class.
	 */
	private static Handler handler = new Handler();
	
	public static void dispoaseData() {
		texture = null;
		complete = false;
		success = false;
	}
	
	public static boolean isSuccess(){
		return success;
	}
	
	public static boolean isComplete(){
		return complete;
	}
	
	public static void downloadFullImage(String url, String savePath){
	}
	
	public static Texture getData(){
		return texture;
	}
}
