/*
 * Keeps process-wide device and app state in static fields and derives values from
 * android.os.Build and /proc/cpuinfo. setAppVersion feeds getUserAgent, and setDeviceId guards and
 * stores the id that getDeviceId returns. setVariousSwitchFromRenderer sets replacing and fbo_one,
 * which isAnySizeOfTexture and isFramebufferOne turn into 0 or 1 ints. The fields are plain
 * statics with no synchronization, so their values are whatever the last setter wrote.
 */
package com.test;

import android.os.Build;

import java.io.InputStream;

/**
 * デバイス情報を保持するクラス
 */
public class DeviceInfo {
	private static String deviceId;
	/**
	 * This stays "nodata" until setAppVersion runs, so a user agent built before then carries that
	 * text.
	 */
	public static String app_version = "nodata";

	// Global変数
	public static boolean replacing = false;
	/**
	 * Both flags start false, and setVariousSwitchFromRenderer writes them.
	 */
	public static boolean fbo_one = false;

	/**
	 * 独自にUserAgentを組み立てます
	 * Million/Version (Device名; Product名; Release名) Fingerprint
	 */
	public static String getUserAgent() {
		// For example, version 1.2 with DEVICE d, PRODUCT p and RELEASE 4.0 gives "Million/1.2 (d;
		// p; 4.0) " with a trailing space, followed by the fingerprint.
		String ua = "Million/" + app_version + " (" + Build.DEVICE + "; "+ Build.PRODUCT + "; " + Build.VERSION.RELEASE + ") ";
		ua += Build.FINGERPRINT;
		return ua;
	}
		
	public static int isAnySizeOfTexture(){
		// The mapping is inverted: a true value of replacing yields 0 and false yields 1, the
		// opposite direction from isFramebufferOne.
		return replacing ?	0 : 1;
	}
	
	public static int isFramebufferOne(){
		return fbo_one ?1 : 0;
	}
		
	/**
	 * ムービーを保持する機種か？
	 */
	public static boolean isKeepMovie() {
		boolean ret = false;
		// contains matches substrings, so a model name with extra characters around a listed name
		// still returns true.
		String modelName = Build.MODEL;
		if( modelName.contains("SHW-M110") ||
			modelName.contains("SHW-M130") || 
			modelName.contains("SHW-M180") || 
			modelName.contains("LG-SU760") ||
			modelName.contains("SHW-M190S") ){
			ret = true;
		}
		return ret;
	}
	public static boolean isBlueStacks() {
		String str = "";
		boolean isBlueStacks = false;
		Process process;
		try {
			// Reads /proc/cpuinfo through a cat child process and collects the output in 1024-byte
			// chunks until read returns -1.
			String[] cmd = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder builder = new ProcessBuilder(cmd);
			process = builder.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int n;
			while ((n = in.read(re)) != -1) {
				str += new String(re, 0, n);
			}
			in.close();
			Debug.log_cjh("CPU_INFO: " + str);
			str = str.toLowerCase();
			// The text is lowercased first, so "intel" or "amd" appearing anywhere in it, in any
			// case, gives true.
			if (str.contains("intel") || str.contains("amd")) {
				isBlueStacks = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure to start the process or read from it gives false.
			isBlueStacks = false;
		}
		return isBlueStacks;
	}

	public static String getDeviceId() {
		return deviceId;
	}
	public static void setAppVersion(String version){
		Debug.log("DeviceInfo.setAppVersion(%s)", version);
		app_version = version;
	}
	public static void setDeviceId(String id) {
		// A null id is logged as an error and ignored, so any id stored earlier stays in place.
		if (id == null) {
			Debug.err("deviceIdがnullです");
			return;
		}
		Debug.log("> > deviceId:[%s]", id);
		deviceId = id;
	}
	
	/**
	 * グラフィックスボードのレンダラを判別し特殊オペレーション処理を実施する。
	 */
	public static void setVariousSwitchFromRenderer(String renderer){
		// Two renderer names must match exactly and the third only as a prefix. Any other string,
		// including a different casing, clears replacing, and a null renderer throws.
		if( renderer.equals("Adreno 200") || renderer.equals("Adreno") || renderer.startsWith("PowerVR") ){
			Debug.log("<>スケーリング処理します: renderer:[%s]", renderer);
			replacing = true;
		}else{
			Debug.log("<>スケーリング処理しません: renderer:[%s]", renderer);
			replacing = false;
		}
		Debug.log("<>フレームバッファを使い回します: renderer:[%s]", renderer);
		// fbo_one is set to true whatever the renderer, so isFramebufferOne returns 1 after any
		// call here.
		fbo_one = true;
	}
	
	public static void showDeviceInfo() {
		// Writes one Build field per line through Debug.log, so the output goes under TAG at debug
		// level.
		Debug.log("BOARD:" + android.os.Build.BOARD);
		Debug.log("BOOTLOADER:" + android.os.Build.BOOTLOADER);
		Debug.log("BRAND:" + android.os.Build.BRAND);
		Debug.log("CPU_ABI:" + android.os.Build.CPU_ABI);
		Debug.log("CPU_ABI2:" + android.os.Build.CPU_ABI2);
		Debug.log("DEVICE:" + android.os.Build.DEVICE);
		Debug.log("DISPLAY:" + android.os.Build.DISPLAY);
		Debug.log("FINGERPRINT:" + android.os.Build.FINGERPRINT);
		Debug.log("HARDWARE:" + android.os.Build.HARDWARE);
		Debug.log("HOST:" + android.os.Build.HOST);
		Debug.log("ID:" + android.os.Build.ID);
		Debug.log("MANUFACTURER:" + android.os.Build.MANUFACTURER);
		Debug.log("MODEL:" + android.os.Build.MODEL);
		Debug.log("PRODUCT:" + android.os.Build.PRODUCT);
		Debug.log("RADIO:" + android.os.Build.RADIO);
		Debug.log("TAGS:" + android.os.Build.TAGS);
		Debug.log("TIME:" + android.os.Build.TIME);
		Debug.log("TYPE:" + android.os.Build.TYPE);
		Debug.log("UNKNOWN:" +  android.os.Build.UNKNOWN);
		Debug.log("USER:" + android.os.Build.USER);
		Debug.log("VERSION.CODENAME:" + android.os.Build.VERSION.CODENAME);
		Debug.log("VERSION.INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL);
		Debug.log("VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE);
		Debug.log("VERSION.SDK:" + android.os.Build.VERSION.SDK);
		Debug.log("VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);
	}
}
