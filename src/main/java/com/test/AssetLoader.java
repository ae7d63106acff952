/*
 * Reads files bundled in the app's assets, either as a whole byte array or decoded into a Bitmap.
 * Both public loaders go through openAsset, which gets the AssetManager from the activity's
 * application context. openAsset logs an IOException and rethrows it as an AssertionError. Each
 * loader then closes the stream in a finally block and ignores any failure to close it.
 */
package com.test;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** 
 * 
 * アセットファイルからデータを読み込むクラス.
 * <br>KISSの原則
 *          
 */
public class AssetLoader {
  
	
	/**
	 * アセットマネージャーから指定したパスのファイルの入力ストリームを取得して返します.
	 * @param path 
	 * @return
	 */
	private static InputStream openAsset(String path) {
		
		InputStream istr = null;
		
    try {
      AssetManager manager = RooneyJActivity.getAppContext().getResources().getAssets();
      istr = manager.open(path);
    } catch (IOException e) {
      Debug.err("AssetLoader#load エラー: path=[" + path + "]");
      e.printStackTrace();
      // An asset that cannot be opened is treated as a programming error, so callers never get a
      // null stream from here.
      throw new AssertionError("");
    }
    
		return istr;
	}
	
  /**
   * アセットから、指定したパスのファイルを読み込みます。
   * @param path ファイルパス。（例：/data/abc/50/bgm）
   * @return ファイルの中身（各バイト）
   */
  public static byte[] loadBytes(String path) {

    byte data[] = null;
    

    InputStream istr = null;   

    try {
    	istr = openAsset(path);
    	data = FileUtils.eat(istr);

  		// ファイル異常チェック
  		if (data == null || data.length == 0) {
  			// An empty file counts as broken just like a null result from FileUtils.eat, so a
  			// normal return always holds at least one byte.
  			Debug.err("AssetLoader#loadBytes ファイルがおかしい path:[%s]", path);
  			throw new RuntimeException();
  		}

      return data;
    } finally {
    	if (istr != null) {
    		try {
    			istr.close();
    		} catch (IOException e) {
    			
    		}
    	}
    }
  }
  
/** 
 * アセットから、指定したパスのファイルを読み込みます。
 * <br>Bitmapとして扱います。
 * @param path ファイルパス。（例：/data/abc/50/bgm）
 * @return ビットマップデータ
 */
public static Bitmap loadImage(String path) {
	

	InputStream istr = null;

	try {
		istr = openAsset(path);
    // decodeStream returns null when the bytes are not a decodable image, and that null goes
    // straight to the caller.
    return BitmapFactory.decodeStream(istr);
	} finally {
		if (istr != null) {
			try {
				istr.close();
			} catch (IOException e) {
				
			}
		}
	}
}
}
