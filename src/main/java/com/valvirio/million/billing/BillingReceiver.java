/*
 * Forwards only purchase-state broadcasts. It copies all their extras into an explicit intent to
 * BillingService, which reads the signed data and signature in onStartCommand.
 */
package com.valvirio.million.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * マーケットの購入状態変化の通知をBillingServiceへ渡す.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
			Intent service = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
			service.setClass(context, BillingService.class);
			service.putExtras(intent);
			context.startService(service);
		}
	}
}
