/*
 * Static bridge between Google Cloud Messaging registration and the native layer. init checks the
 * device and manifest, reads any stored registration id, and asks GCM to register if there is
 * none. It also registers PushReceiver for the app's own push broadcast, which unregist removes.
 * The token lives in a static field updated by setDeviceToken and registerForGCM and is forwarded
 * to native code through RooneyJActivity. postDeviceTokenAsync sends the token to a server through
 * AsyncTaskRunner's one-at-a-time POST.
 */
package com.valvirio.million_tw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.test.AsyncTaskRunner;
import com.test.Debug;
import com.test.RooneyJActivity;

public class GCMController {
    
    private static Activity activity;
    private static String     deviceToken;

    /** プッシュ通知を受信する処理を持つレシーバ */
    private final static BroadcastReceiver pushReceiver = new PushReceiver();

    public static void didReceiveRemoteNotification(String message) {
        RooneyJActivity.nativeDidReceiveRemoteNotification(message);
    }
    
    public static void didRegisterForRemoteNotificationsWithDeviceToken(String deviceToken)
    {
        RooneyJActivity.nativeDidRegisterForRemoteNotificationsWithDeviceToken(deviceToken);
    }

    public static String getDeviceToken()
    {
        return deviceToken;
    }
    
    /**
     * サーバーへデバイストークン送信
     * @param url
     * @param format
     * @param deviceToken
     */
    public static void postDeviceTokenAsync(String url, String format, String deviceToken) {
        // format is used as a literal prefix, not as a pattern. Base64.DEFAULT adds a trailing
        // newline to the encoded token.
        String param = String.format("%s%s", format, Base64.encodeToString(deviceToken.getBytes(), Base64.DEFAULT));
        // Fixed tag passed to connectPost as this request's sender.
        final int sender = 100000;
        AsyncTaskRunner.connectPost(url, param, sender);
    }
    /**
     * デバイストークン送信完了時に呼ばれます。処理はありません。
     * @param response
     * @param msec
     */
    public static void onResultPostDeviceToken(byte[] response, int msec) {
    }
    /**
     * GCM登録とプッシュ通知レシーバーの初期化
     * @param act
     */
    public static void init(Activity act) {
        // Set first so that, if a check below throws, the field holds an empty string rather than
        // null.
        deviceToken = "";
        GCMRegistrar.checkDevice(act);
        GCMRegistrar.checkManifest(act);
        deviceToken = GCMRegistrar.getRegistrationId(act);
        activity = act;
        // An empty id means none is stored, so registration is requested; the new id arrives later
        // through GCMIntentService.onRegistered.
        if (deviceToken.equals("")) {
            GCMRegistrar.register(activity, GCMIntentService.SENDER_ID);
        }

        // プッシュ通知レシーバー
        act.registerReceiver(pushReceiver, new IntentFilter(act.getPackageName() + GCMIntentService.ACTION_RECEIVE_PUSH));

    }

    /**
     * プッシュ通知レシーバーの解除
     * @param act
     */
    public static void unregist(Activity act) {
        // プッシュ通知レシーバー
        act.unregisterReceiver(pushReceiver);
    }

    /**
     * GCMの登録
     */
    public static void registerForGCM() {
        // init must run first, because a null token would throw here. A known token is sent to
        // native code at once; otherwise the stored id is read again but not forwarded.
        if (!deviceToken.equals("")) {
            RooneyJActivity.nativeDidRegisterForRemoteNotificationsWithDeviceToken(deviceToken);        
        } else {
            deviceToken = GCMRegistrar.getRegistrationId(RooneyJActivity.getAppContext());
        }
        
        Debug.log("deviceToken : ", deviceToken);
    }
    
    public static void setDeviceToken(String deviceToken)
    {
        GCMController.deviceToken = deviceToken;
    }
}
