/*
 * Vibrates for 300 ms through the vibrator service of the application context.
 */
package com.test;

import android.content.Context;
import android.os.Vibrator;

public class Utils {
	/** プッシュ通知受信時に短く振動させる */
	public static void notificationVibrate() {
		Vibrator vibrator = (Vibrator) RooneyJActivity.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(300);
	}
}
