/*
 * Stand-in for the GCM client library's broadcast receiver (com.google.android.gcm), which no
 * registry serves. The app declares it in its manifest for the push service's REGISTRATION and
 * RECEIVE broadcasts; it starts the app's GCMIntentService (<package>.GCMIntentService) with the
 * received intent.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // Starts the service without the wake lock that the library's receiver takes.
        context.startService(intent);
    }
}
