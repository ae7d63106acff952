/*
 * Hosts a game whose logic lives in the native library loaded when the class initializes, inside a
 * full-screen layout where the game surface sits at the bottom of a frame that also holds the
 * video, web and edit-text views. onCreate fills the static fields (contexts, display size,
 * wrappers, billing service), and the static methods rely on them, so onCreate must run before any
 * of those methods is called. The lifecycle callbacks pause and resume sound, video and web-view
 * timers, and register and unregister the purchase observer. Several small static methods only
 * forward to native functions.
 */
package com.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvirio.million.billing.BillingService;
import com.valvirio.million.billing.ResponseHandler;
import com.valvirio.million.billing.RooneyBilling;
import com.valvirio.million.billing.RooneyPurchaseObserver;
import com.valvirio.million_tw.GCMController;

import java.io.File;
import java.text.DecimalFormat;

public class RooneyJActivity extends Activity {
	/**
	 * Set by initialize; false when external storage is not in the mounted state.
	 */
	private static boolean externalStorageAvailable;
	private static String rootDirName;
	
	/**
	 * Application context from onCreate; getAppContext returns null before then, and
	 * getAppResources throws NullPointerException.
	 */
	static Context appContext;
	/**
	 * Pixel size of the default display, read only in onCreate.
	 */
	private static int displayWidth, displayHeight;
	/**
	 * Back-key confirmation dialog; set to null by dismissDialog and by the dialog's dismiss
	 * listener, so isShowingDialog turns false once it closes.
	 */
	static Dialog dialog; // is Dialog Showing
	private static LinearLayout rootLayout;
	/**
	 * Parent passed to the video and web wrappers; the game view is its child at index 0.
	 */
	private static FrameLayout videoFrame; // VideoViewをのせるView
	
	/**
	 * The activity itself, needed for AlertDialog.Builder and for starting activities from static
	 * methods.
	 */
	private static Context activityContext;
	static {System.loadLibrary("rooneyj");}
	/**
	 * Registered with ResponseHandler in onCreate and onStart, unregistered in onStop.
	 */
	private static RooneyPurchaseObserver purchaseObserver;
	/**
	 * Created in onCreate; usePoint and billingRestoreTransaction dereference it, so they need
	 * onCreate to have run.
	 */
	private static BillingService billingService;
	
	static RooneyJActivity instance = null;
	/**
	 * showEditText and hideEditText post to this handler, so the edit-text work runs on the thread
	 * of its looper, not on the caller's thread.
	 */
	private static Handler handler = new Handler();
	static EditTextWrapper editTextWrapper = null;
	static VideoViewWrapper videoViewWrapper = null;
	private static WebViewWrapper webViewWrapper = null;
	
	/**
	 * Passed as isPost when onResume reopens a force-closed web view; it stays false in this
	 * class.
	 */
	private static boolean webViewModal = false;

    CustomView gameView;
 
    /**
     * True when SoundManager reports music playing and the app's own sound is not playing;
     * recomputed in onResume and hideVideoView.
     */
    private static boolean musicActive = false;

    /**
     * Replays saved purchase data up to 10 times (try count 0 to 9, e.g. count 9 replays and
     * stores 10, so the next call does nothing). With no saved data, it requests a restore only
     * when the restore flag is set and its counter is below 3. The END log is written only in that
     * second branch.
     */
    public static void billingRestoreTransaction() {
    	Debug.logGP("##GP## ==== restore transactions BEGIN ====");
        SharedPreferences sp = getAppContext().getSharedPreferences(RooneyBilling.PREFERENCE_NAME, Context.MODE_PRIVATE);
    	
        boolean	flagRestoreTransactionSkip = true;
        
        if (sp.contains(RooneyBilling.KEY_PURCHASE_DATA)) {
        	// 購買データ保存あり、通知が来ていない場合
        	int tryCount = sp.getInt(RooneyBilling.KEY_PURCHASE_DATA_TRY_COUNT, 0);
        	Debug.logGP("##GP## confirmNotificationを送信していない購買データが含まれています tryCount:%d", tryCount);
        	String latestPurchaseData = sp.getString(RooneyBilling.KEY_PURCHASE_DATA, "(null)");
        	Debug.logGP("##GP## [%s]", latestPurchaseData);
        	if (tryCount < 10) {
        		// Stored format is start id, signed data and signature separated by tabs; a
        		// non-integer first field makes parseInt throw NumberFormatException before the
        		// try count is raised.
        		String[] data = sp.getString(RooneyBilling.KEY_PURCHASE_DATA, "").split("\t");
        		if (data != null && data.length == 3) {
        			int start = Integer.parseInt(data[0]);
        			String signedData = data[1];
        			String signature = data[2];
        			RooneyBilling.clearRooneyPurchaseCountMap();
        			billingService.purchaseStateChanged(start, signedData, signature);
        		}
        		// 受信回数インクリメント
        		SharedPreferences.Editor editor = sp.edit();
        		editor.putInt(RooneyBilling.KEY_PURCHASE_DATA_TRY_COUNT, tryCount + 1);
        		editor.commit();
        	}
        } else {
        	// 購買データ保存なし
        	Debug.logGP("##GP## confirmNotificationを送信していない購買データは含まれていません");
        	{
            	Debug.logGP("##GP## [SP:SharedPreferences] restoreTransacionチェック");
            	boolean transaction = RooneyBilling.isRestoreTransaction();
            	if (transaction) {
            		int n = RooneyBilling.getRestoreTransactionCount();
            		
                	Debug.logGP("##GP## [SP] restoreTransaction含まれます n:%d", n);
                	
            		// Example: n = 2 stores 3 and restores; the next call sees 3 and skips.
            		// usePoint resets the counter to 0.
            		if (n < 3) {
            			RooneyBilling.setRestoreTransactionCount(n + 1);
            			flagRestoreTransactionSkip = false;
            		}
            	}
        	}
        	
    		if (flagRestoreTransactionSkip) {
	        	Debug.logGP("##GP## restoreTransaction()を呼び出しません");
    		} else {
	        	Debug.logGP("##GP## restoreTransaction()を呼び出します");
	            billingService.restoreTransactions();
	    	}
    		Debug.logGP("##GP## ==== restore transactions END ====");
        }
    }
	
    /**
     * Does nothing when there is no dialog or it is already hidden; in the hidden case the
     * reference is kept.
     */
    public static void dismissDialog() {
    	if (dialog == null || !dialog.isShowing()) {
    		return;
    	}
		Debug.log(">dismissDialog> AlertDialog#dismiss");
		dialog.dismiss();
		dialog = null;
    }
    
    public static Context getAppContext() {
 	   return appContext;
 	}

	public static Resources getAppResources() {
    	return appContext.getResources();
    }
	
	public static int getDisplayHeihgt() {
		return displayHeight;
	}
	
	public static int getDisplayWidth() {
		return displayWidth;
	}
    
    /** 
     * 外部ストレージ
     */
    public boolean availableExternalStorage() {
     // Only MEDIA_MOUNTED counts; read-only mounted storage gives false.
     boolean canRead = false;
     String state = Environment.getExternalStorageState();
     if (state.equals(Environment.MEDIA_MOUNTED)) {
      canRead = true;
     }
     return canRead;
    }
    
    
    /**
     * Dereferences getExternalFilesDir directly, so storage must be available.
     */
    public void displayExternalStorageInfo() {
     File file = getExternalFilesDir(null);
     String rootPath = file.getAbsolutePath();
     StatFs statFs = new StatFs(rootPath);

     // 空き容量
     long free = (long) statFs.getBlockSize() * statFs.getAvailableBlocks() / 1024;
     // 全体の容量
     long total = (long) statFs.getBlockSize() * statFs.getBlockCount() / 1024;

     // The long cast above happens before multiplying, so 4096-byte blocks times 1,000,000 blocks
     // (4,096,000,000, over the int limit) gives 4,000,000 KB, printed as "4,000,000KB".
     DecimalFormat df = new DecimalFormat("#,###KB");
     Debug.log("ExternalStorageSize:");
     Debug.log("Total = " + df.format(total));
     Debug.log("Free  = " + df.format(free));
    }
    
    /**
     * Null until initialize finds storage mounted.
     */
    public static String getRootDirNameString() {
     return rootDirName;
    }
    
    public static boolean isAvailableExternalStorage() {
 	   return externalStorageAvailable;
 	}
    
    public static boolean isMusicActive() {
    	return musicActive;
    }
    
    public static boolean isShowingDialog() {
       	if (dialog != null && dialog.isShowing()) {
       		return true;
       	}
       	return false;
    }
    
    public void initialize() {
   	 if (availableExternalStorage()) {
   		 externalStorageAvailable = true;
   		 rootDirName = getExternalFilesDir(null).getAbsolutePath();
   		 File pwDir = new File(rootDirName);
   		 // mkdirs returns false when the directory already exists, so false is expected after the
   		 // first launch.
   		 boolean result = pwDir.mkdirs();
   		 Debug.log("ルートディレクトリ生成:%s %s", result, pwDir.getAbsolutePath());
   	 } else {
   		 Debug.err("外部ストレージがありません");
   		 externalStorageAvailable = false;
   	 }
    }

	public static boolean isPlayingVideo() {
		return videoViewWrapper.isPlayingVideo();
	}



	/**
	 * Sets the restore flag and resets its counter to 0 before purchasing, so
	 * billingRestoreTransaction may later issue up to three restores. packageName is used as the
	 * product id; url and payload are only logged.
	 */
	public static void usePoint(String url, String payload, String packageName) {
		Debug.logGP("[usePoint] path:%s session:%s productId:%s", url, payload, packageName);
		RooneyBilling.startBilling();

    	Debug.logGP("===== Billing START =====");
    	RooneyBilling.setIsRestoreTransaction(true);
    	RooneyBilling.resetRestoreTransactionCount();

		billingService.requestPurchase(packageName, "inapp", null);
	}

	public static void openBrowser(String path) {
		// The keyword "version-up" is replaced by the store page address; any other path is parsed
		// as a URI and opened with ACTION_VIEW.
		if (path.equals("version-up")) {
			path = "http://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE_NAME";
		}

		Intent intent = new Intent(
    			Intent.ACTION_VIEW, 
    			Uri.parse(path));
    	activityContext.startActivity(intent);
	}

	/**
	 * After hiding, recomputes musicActive the same way onResume does, then resumes SoundManager.
	 */
	public static void hideVideoView() {
		videoViewWrapper.hideVideoView(videoFrame, 0);
        
        // 起動時SDCARD音楽再生中 && activity音楽再生中ではない
        musicActive = SoundManager.isMusicActive(activityContext) && !SoundManager.isPlayAppSound();
        
        // SoundManager再開
        SoundManager.resume();
	}
	
	/**
	 * Posting defers creating or moving the edit text until the handler's looper runs the task.
	 */
	public static void showEditText(String defMessage, int maxLines, int x, int y) {
        handler.post(new ShowEditTextTask(maxLines, defMessage, x, y));
	}

	public static void hideEditText() {
		handler.post(new HideEditTextTask());
	}
	
	private static native void nativeWebViewSceneTo(int urlId, int webViewContext);

	public static void suspendVideoView() {
		videoViewWrapper.suspendVideoView();
	}
	
	private static native void nativeSetCurrentMc(int mc);
	
	public static void setCurrentMc(int mc) {
		nativeSetCurrentMc(mc);
	}
	
	private static native void nativeWebViewSetDisable(boolean enabled);
	
	public static void webViewSetDisable(boolean enabled) {
		nativeWebViewSetDisable(enabled);
	}
	
	public static void webViewSceneTo(int urlId, int webViewContext) {
		nativeWebViewSceneTo(urlId, webViewContext);
	}

	/**
	 * Native entry points implemented in the library loaded when the class initializes.
	 */
	public static native void nativeDidRegisterForRemoteNotificationsWithDeviceToken(String deviceToken);
	public static native void nativeDidReceiveRemoteNotification(String uri);
	public static native void nativeConnectResponceError(int startId);

	/**
	 * Replaces the argument with a fixed top-up address and opens it by POST with an empty body.
	 */
	public static void viewAppliIntroduct(String url) {
        url = "https://secure.payment.example/App/Topup/ma_topup_start.aspx";
        Debug.log_cjh(url);

        webViewWrapper.showWebViewPost(activityContext, videoFrame, url, "");
	}

	public static void playVideo(String path) {
		Debug.log("ViewPath:%s", path);
		videoViewWrapper.playVideo(activityContext, videoFrame, 0);
	}

	public static void showWebView(String url, boolean isPost) {
        webViewWrapper.showWebView(activityContext, videoFrame, url, isPost);
	}
 
	/**
	 * onResume treats true as "video took over", in which case it dismisses a showing dialog and
	 * does not resume SoundManager.
	 */
	public static boolean resumeVideoView() {
		return videoViewWrapper.resumeVideoView(activityContext, videoFrame, 0);
	}
    
	/*
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 *
	 * Descriptinon:
	 * KeyEventのディスパッチの振り分け.
	 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// KeyEventはMENUKEY以外は通常通りの処理を行う.
    	if(KeyEvent.KEYCODE_MENU == event.getKeyCode()) return true;
    	
    	// Returning true for the menu key consumes it, so onKeyDown never receives it; other keys
    	// go through normal dispatch, including onKeyDown.
    	return super.dispatchKeyEvent(event);
    }
 
	public void onClickClose(View view) {
		webViewWrapper.webViewDestroy(videoFrame);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.log("#onCreate");
        
        // Static fields outlive the activity, so a dialog reference from an earlier instance is
        // dropped here.
        dialog = null;
        
        activityContext = this;
        
    	initialize();
 
    	instance = this;
    	 // Windowマネージャーからディスプレイサイズを取得
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
        
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        
        // デバイス情報の取得
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // <uses-permission android:name="android.permission.READ_PHONE_STATE" />が必要になります。
        String deviceId = telephonyManager.getDeviceId();
        DeviceInfo.setAppVersion("100");
        DeviceInfo.setDeviceId(deviceId);
        
		appContext = getApplicationContext();
        
    	// タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Bright画面保持
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
        // アクティビティに対するADJUST_VOLUMEキーの作用はMUSCIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Focus is requested so key events reach the game view.
        gameView = new CustomView(this);
        gameView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
        gameView.setFocusable(true);
        gameView.requestFocus();
        
        rootLayout = new LinearLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.rgb(0, 0, 0));
        
        gameView.setLayoutParams(
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT, 
        				LinearLayout.LayoutParams.FILL_PARENT)
	      	);
        // Index 0 keeps the game view under later children, which FrameLayout draws on top.
        videoFrame.addView(gameView, 0);
        
        rootLayout.addView(videoFrame);
        
        // requestWindowFeature above must come before setContentView, or Android throws.
        setContentView(rootLayout);
    
        // Wrappers are static and created once per process, so they are kept when the activity is
        // recreated.
        if (videoViewWrapper == null) {
        	videoViewWrapper = new VideoViewWrapper();
        }

        if (webViewWrapper == null) {
            webViewWrapper = new WebViewWrapper();
        }
        setupEditTextLayout();
        CookieSyncManager.createInstance(this);

        // Purchase callbacks are handed the shared handler.
        purchaseObserver = new RooneyPurchaseObserver(this, handler);
        
        billingService = new BillingService();
        billingService.setContext(this);

        ResponseHandler.register(purchaseObserver);
        // The result of the billing support check is only logged.
        Debug.logGP("(checkBillingSupported) %s",
        		billingService.checkBillingSupported("inapp") ? "接続できました" : "接続できませんでした");

        // Paired with unregist in onDestroy.
        GCMController.init(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        GCMController.unregist(this);
        
    	Debug.log("#onDestroy");
    	
        // Destroys an open web view and sets force-close, so the next onResume reopens its latest
        // URL.
        if(webViewWrapper.isEnable() == true) 
        {
        	onClickClose(null);
        	webViewWrapper.setforceclose(true);
        }
    }
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean finish = false;
    	// ポーズメニュー表示
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The second check runs after pause, so if pause makes isPlaying false, the game view
			// is deactivated as well.
			if (videoViewWrapper.isPlaying() == false)
			{
		       gameView.deactivate();
			}
			else
			{
				videoViewWrapper.pause();
			}
	       
			if (videoViewWrapper.isPlaying() == false) {
		       gameView.deactivate();
			}
			
			// Not cancelable, so only the Yes and No buttons close it; ExitConfirmListener handles
			// Yes.
			dialog = new AlertDialog.Builder(activityContext)
		       .setCancelable(false)
		       .setMessage("確定終遊戲嗎?")
		       
		       // YESボタンの設定
		       .setPositiveButton("Yes", new ExitConfirmListener(this))
		       		
		       // NOボタンの設定
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	   	// Resumes the video if the wrapper still reports it playing, otherwise
		    	   	// reactivates the game view.
		    	   	public void onClick(DialogInterface dialog, int which) {
		    	   		if (videoViewWrapper.isPlaying()) {
							videoViewWrapper.resume();
						} else {
							gameView.activate();
						}
		    	   	}
		       	})
		       .show();
			
			// Set after show() returns; closing by either button clears the static reference.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					RooneyJActivity.dialog = null;
				}
			});

			finish = true;
		}
		// The back key is always consumed; other keys fall through to the default handling.
		return finish ? true : super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	Debug.log("#onPause");
    	
    	// Hides the keyboard before pausing; editTextWrapper comes from onCreate.
    	if (editTextWrapper.isVisible()) {
    		editTextWrapper.hideIme();
    	}
    	// Paired with resumeVideoView in onResume.
    	videoViewWrapper.suspendVideoView();
    	
       	// 音を止める
   		SoundManager.pause();
   		
    	if(webViewWrapper.isEnable() == true) 
    	{
    		// Web-view timers stay paused while in the background and are resumed in onResume.
    		webViewWrapper.pauseTimers();
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
		Debug.log("#onResume");

    	try {
    		// すぐにgameViewの描画が始まる為、400ms程待機
    		final int WAIT_MILLISECOND = 400;
    		Thread.sleep(WAIT_MILLISECOND);
    	} catch(InterruptedException e) {
    		e.printStackTrace();
    	}
    	
       	// アプリ起動時のSoundManagerの状態を判定.
        
    	// 起動時SDCARD音楽再生中 && activity音楽再生中ではない = 外部音楽再生
        musicActive = SoundManager.isMusicActive(this) && !SoundManager.isPlayAppSound();
        
        String musicString = musicActive ? "音楽再生中です" : "音楽再生中ではありません";
        Debug.log(musicString);

        KeyguardManager km = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);
        // While the lock screen is showing, only gameView.sleep runs, so sound, video and web
        // timers stay paused.
        if (km.inKeyguardRestrictedInputMode()) {

        	// スリープ中
            Debug.log("-- [resume]スリープ中です");
        	gameView.sleep();
        } else {
        	// スリープから復帰
            Debug.log("-- [resume]スリープ中ではありません");
        	if (resumeVideoView()) {
        		if (isShowingDialog()) {
        			dismissDialog();
        		}
        	} else {
            	// 音を再生する
        		SoundManager.resume();
        	}
        	if(webViewWrapper.isEnable() == true) 
        	{
        		webViewWrapper.resumeTimers();
        	}
        	
        	// Set in onDestroy; reopens the last URL with webViewModal (false) as isPost, then
        	// clears the flag so this happens once.
        	if (webViewWrapper.isForceclose() )
    		{
    			showWebView(webViewWrapper.getLatestUrl(), webViewModal);
    			webViewWrapper.setforceclose(false);
    		}
        }
    }

	public void setupEditTextLayout() {
		// Recreated on every onCreate so it is bound to the current activity.
		editTextWrapper = new EditTextWrapper(this, "", 0, 0);
	}

	@Override
    protected void onStart() {
       super.onStart();
       
		// Registered on each start, matching the unregister in onStop; onCreate also registers
		// before the first onStart.
		ResponseHandler.register(purchaseObserver);
	}


    @Override
	protected void onStop() {
		super.onStop();
		
		// 購買状態変化通知の登録解除
	    ResponseHandler.unregister(purchaseObserver);
	}

}
