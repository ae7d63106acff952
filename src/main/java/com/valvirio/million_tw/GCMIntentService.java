/*
 * GCM intent service that turns incoming push messages into a status-bar notification plus an
 * in-app broadcast, and passes new registration ids on. onMessage posts a notification keyed by
 * the app name's resource id that opens RooneyJActivity. It then broadcasts the message under the
 * package name plus ACTION_RECEIVE_PUSH, which PushReceiver hears once GCMController.init has
 * registered it. onRegistered hands the token to native code and stores it in GCMController;
 * errors and unregistration are ignored.
 */
package com.valvirio.million_tw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.test.Debug;
import com.test.RooneyJActivity;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Appended to the package name to form the broadcast action; it must match the filter built in
     * GCMController.init.
     */
    public static final String ACTION_RECEIVE_PUSH = ".RECEIVE_PUSH";

    /** googleに割り振ってもらうIDを使う */
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String msg = intent.getStringExtra("message");
        Debug.log_cjh("onMessage() !!!!! message - "+msg);

        // タスクバーに通知を表示
        final int notification_id = R.string.app_name;
        final String app_name = context.getString(notification_id);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
        notice.setLatestEventInfo(context, app_name, msg, PendingIntent.getActivity(context, 0, new Intent(context, RooneyJActivity.class), 0));
        // Tapping the notification clears it.
        notice.flags = Notification.FLAG_AUTO_CANCEL;

        // Durations in ms: wait 1000, vibrate 1000, pause 700, vibrate 1000.
        notice.vibrate = new long[]{1000, 1000, 700, 1000};
        nm.notify(notification_id, notice);

        // 内部でプッシュ通知を飛ばす
        Intent intentReceivePush = new Intent();
        intentReceivePush.putExtra("msg", msg);
        intentReceivePush.setAction(context.getPackageName() + ACTION_RECEIVE_PUSH);
        context.sendBroadcast(intentReceivePush);
    }

    @Override
    protected void onRegistered(Context context, String deviceToken) {
        Debug.log_cjh("onRegistered() !!!!!!!!!!!!!!!!!!");

        //ネイティブにデバイストークン設定
        GCMController.didRegisterForRemoteNotificationsWithDeviceToken(deviceToken);

        GCMController.setDeviceToken(deviceToken);
    }

    @Override
    protected void onUnregistered(Context context, String deviceToken) {
    }
}
