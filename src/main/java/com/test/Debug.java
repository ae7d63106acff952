/*
 * Holds compile-time switches and a small set of static logging helpers that format a message with
 * java.util.Formatter and hand it to Android's Log at debug, warning or error level. Most helpers
 * write under the shared TAG, logGP uses TAG_GP, log_cjh uses the fixed tag CJH and logWithTag
 * uses a tag given by the caller. Of the switches, only DEBUG_LOG_DETAIL and DEBUG_TRACE are read
 * here: detail checks the first and then delegates to log, and log_cjh checks the second.
 */
package com.test;

import android.util.Log;

import java.util.Formatter;

/**
 * デバッグのための情報を扱うクラス.
 */
public class Debug {
	//-- 設定項目 -- //
	//------------------------------------------------------------------------------
	// フラグ
	//------------------------------------------------------------------------------
	/** ログ表示: 詳細 */
	public static final boolean DEBUG_LOG_DETAIL = true;
	/** ログ表示: Trace */
	public static final boolean DEBUG_TRACE = true;
	/** ログ表示: デバイス情報 */
	public static final boolean DEBUG_LOG_SPEC_INFO = false;
	/** ログ表示: タッチイベント */
	public static final boolean DEBUG_LOG_TOUCH_EVENT = false;
	public static final boolean DEBUG_LOG_RAW_TOUCH_EVENT = false;
	/** ログ表示: 暗号化キー */
	public static final boolean DEBUG_LOG_CRYPT_KEY = true;
	/** ログ表示: レスポンスxml */
	public static final boolean DEBUG_LOG_RESPONSE_XML = true;
	/** 証跡送信をしない */
	public static final boolean DEBUG_DISABLE_EVIDENCE = false;
	/** セーブデータファイルを削除する */
	public static final boolean DEBUG_REMOVE_SAVE_DATA_FILE = false;
	/** ダウンロード時にassertを実施する */
	public static final boolean DEBUG_DOWNLOAD_ASSERT = true;
	/** WebViewを無効にする */
	public static final boolean DEBUG_INVALIDITY_WEBVIEW = false; 
	/** 外部ストレージ(SDカード) が使えないものとして扱う */
	public static final boolean DEBUG_UNAVAILABLE_EXTERNAL_STORAGE = false; 
	/** TestViewを表示する */
	public static final boolean DEBUG_TEST_VIEW = false;
	/** IMEIが無い場合のデバッグ実行を行う */
	public static final boolean DEBUG_WITHOUT_IMEI = false;
	/** Fatal Errorをログに残す */
	public static final boolean DEBUG_SAVE_ERROR_LOG = false;
	/** Native側で、メモリ情報をLogcatに出力させる */
	public static final boolean DEBUG_DUMP_MEMORY_INFO = false;
	/** setFixedSizeを使用する */
	public static final boolean DEBUG_USE_SET_FIXED_SIZE = false;
	//-- 設定項目ここまで -- //
	//使用するタグ
	public static String TAG = "RJ-java";
	/**
	 * TAG and TAG_GP are static but not final, so reassigning either one changes the tag of every
	 * later call to the helpers that use it.
	 */
	public static String TAG_GP = "RJ-GP";
	
	/**
	 * 詳細.
	 */
	public static void detail(String msg, Object... args) {
		// Returns before any formatting when the switch is off, so the arguments are never
		// formatted or logged.
		if (!DEBUG_LOG_DETAIL) return;
		log(msg, args);
	}
	/**
	 * エラー.
	 */
	public static void err(String msg, Object... args) {
		// A new Formatter is created on every call so calls stay independent. msg uses Formatter
		// syntax, so a stray % in it can make format throw instead of logging.
		Formatter formatter = new Formatter();
		Log.e(TAG, formatter.format(msg, args).toString());
	}
	
	/**
	 * ログをだす
	 */
	public static void log(String msg, Object... args) {
		Formatter formatter = new Formatter();
		Log.d(TAG, formatter.format(msg, args).toString());
	}
	
	/**
	 * ログをだす(Google Play用タグ)
	 */
	public static void logGP(String msg, Object... args) {
		Formatter formatter = new Formatter();
		Log.d(TAG_GP, formatter.format(msg, args).toString());
	}
	
	//CJHタグでログをだす
	public static void log_cjh(String msg, Object... args) {
		// This is the only helper besides detail that consults a switch, and it ignores TAG.
		if(!DEBUG_TRACE)return;
		Formatter formatter = new Formatter();
		Log.d("CJH", formatter.format(msg,args).toString());
	}
	
	/**
	 * Logに指定したtagをつけて出⼒する。
	 * ※Logcatで抽出したい時などに使⽤する。
	 */
	public static void logWithTag(String tag, String msg, Object... args) {
		// The tag is passed straight to Log.d, which lets these lines be filtered apart from the
		// rest in Logcat.
		Formatter formatter = new Formatter();
		Log.d(tag, formatter.format(msg, args).toString());
	}
	
	/**
	 * ログをだす(警告)
	 */
	public static void warning(String msg, Object... args) {
		// This matches log except that it writes at warning level.
		Formatter formatter = new Formatter();
		Log.w(TAG, formatter.format(msg, args).toString());
	}
}
