/*
 * Market stand-in (test class path only): the market's billing service, which is not rebuilt. It
 * answers unpaid: CHECK_BILLING_SUPPORTED gives RESULT_OK, REQUEST_PURCHASE RESULT_USER_CANCELED,
 * RESTORE_TRANSACTIONS RESULT_OK and no purchase, CONFIRM_NOTIFICATIONS RESULT_OK, keeping the
 * confirmed ids. Only a test's own call (markPaid) makes an item paid: then REQUEST_PURCHASE gives
 * RESULT_OK and broadcasts PURCHASE_STATE_CHANGED with signed data built from the request and a
 * signature made with a key of its own, and RESTORE_TRANSACTIONS sends the paid orders not yet
 * confirmed again.
 */
package com.test.standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.valvirio.million.billing.Consts;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInMarket extends IMarketBillingService.Stub {
    private final Context context;
    private final KeyPair key;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> paidItems = new HashSet<>();
    /** notificationId to order, for the paid orders not yet confirmed */
    private final Map<String, JSONObject> unconfirmed = new LinkedHashMap<>();
    /** the methods asked, in order */
    public final List<String> requests = new ArrayList<>();
    public final List<String> confirmedIds = new ArrayList<>();
    private int lastOrder = 0;

    StandInMarket(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            key = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** a test's own call: the user has paid for this item */
    public void markPaid(String productId) {
        paidItems.add(productId);
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        requests.add(method);
        String packageName = request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME);
        Consts.ResponseCode code = Consts.ResponseCode.RESULT_OK;
        try {
            if (Consts.REQUEST_PURCHASE.equals(method)) {
                String productId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
                if (paidItems.contains(productId)) {
                    JSONObject order = newOrder(packageName, productId, request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
                    unconfirmed.put(order.getString("notificationId"), order);
                    // The order is broadcast at once with a random nonce, where the market sends
                    // IN_APP_NOTIFY and sends the signed order only when the app asks
                    // GET_PURCHASE_INFORMATION with its own nonce.
                    broadcast(packageName, random.nextLong(), List.of(order));
                } else {
                    code = Consts.ResponseCode.RESULT_USER_CANCELED;
                }
            } else if (Consts.RESTORE_TRANSACTIONS.equals(method)) {
                if (!unconfirmed.isEmpty()) {
                    broadcast(packageName, request.getLong(Consts.BILLING_REQUEST_NONCE), unconfirmed.values());
                }
            } else if (Consts.CONFIRM_NOTIFICATIONS.equals(method)) {
                for (String id : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
                    confirmedIds.add(id);
                    unconfirmed.remove(id);
                }
            } else if (!Consts.CHECK_BILLING_SUPPORTED.equals(method)) {
                // GET_PURCHASE_INFORMATION also falls here and gives RESULT_DEVELOPER_ERROR,
                // although the market answers it.
                code = Consts.ResponseCode.RESULT_DEVELOPER_ERROR;
            }
        } catch (JSONException | GeneralSecurityException e) {
            code = Consts.ResponseCode.RESULT_ERROR;
        }
        Bundle response = new Bundle();
        // Only the response code is returned; the market also gives a request id, and for
        // REQUEST_PURCHASE a purchase intent for the app to launch.
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, code.ordinal());
        return response;
    }

    private JSONObject newOrder(String packageName, String productId, String developerPayload) throws JSONException {
        lastOrder++;
        JSONObject order = new JSONObject();
        order.put("notificationId", "notification-" + lastOrder);
        order.put("orderId", "order-" + lastOrder);
        order.put("packageName", packageName);
        order.put("productId", productId);
        order.put("purchaseTime", System.currentTimeMillis());
        order.put("purchaseState", Consts.PurchaseState.PURCHASED.ordinal());
        if (developerPayload != null) {
            order.put("developerPayload", developerPayload);
        }
        return order;
    }

    private void broadcast(String packageName, long nonce, Collection<JSONObject> orders)
            throws JSONException, GeneralSecurityException {
        JSONObject data = new JSONObject();
        data.put("nonce", nonce);
        data.put("orders", new JSONArray(orders));
        String signedData = data.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(signedData.getBytes());

        Intent intent = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
        intent.setPackage(packageName);
        intent.putExtra(Consts.INAPP_SIGNED_DATA, signedData);
        intent.putExtra(Consts.INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signer.sign()));
        context.sendBroadcast(intent);
    }
}
