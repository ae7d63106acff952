/*
 * Holds the actions, Bundle keys and BILLING_REQUEST values exchanged with the market's billing
 * service, plus two enums decoded from the market's integer codes by position.
 */
package com.valvirio.million.billing;

/**
 * マーケットのアプリ内課金プロトコルの定数.
 */
public class Consts {
	/** 購入状態. マーケットの番号順 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * The index is the ordinal: 0 is PURCHASED, 1 CANCELED, 2 REFUNDED. Any other index throws
		 * ArrayIndexOutOfBoundsException, and reordering the constants changes their meaning.
		 */
		public static PurchaseState valueOf(int index) {
			return values()[index];
		}
	}

	/** マーケットの応答コード. マーケットの番号順 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Decoded by position from 0, RESULT_OK, to 6, RESULT_ERROR. BillingService uses
		 * RESULT_ERROR.ordinal() as its default, so that constant must stay in range.
		 */
		public static ResponseCode valueOf(int index) {
			return values()[index];
		}
	}

	/**
	 * The bind action and the package are used together by BillingService.request() for an
	 * explicit bind.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE_NAME = "com.android.vending";

	/**
	 * Both the broadcast that BillingReceiver accepts and the action of the intent it forwards,
	 * which onStartCommand checks.
	 */
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/**
	 * Extras carrying the signed order data and its signature.
	 */
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	// sendBillingRequestのBundleのキー
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	/**
	 * Keys that BillingRequest.send and its fill() overrides put into the request; RESPONSE_CODE
	 * is read from the reply.
	 */
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	// BILLING_REQUESTの値
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
}
