/*
 * Handles the app's internal push broadcast: it clears the status-bar notification posted under
 * the app name id, vibrates, and passes the message text to the native layer through
 * GCMController.
 */
package com.valvirio.million_tw;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.test.Utils;

final class PushReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.string.app_name);

		// 受け取ったメッセージを取得
		String msg = intent.getStringExtra("msg");

    Utils.notificationVibrate();
    GCMController.didReceiveRemoteNotification(msg);
	}
}
