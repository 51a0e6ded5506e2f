// Stands in for Google Play's in-app billing service (IInAppBillingService, API 3) and its purchase
// screen. The store answers unpaid, always: nothing is owned, and the purchase screen ends as cancelled
// by the user. Only test code may set `paid`, to see a purchase go through; nothing in the app sets it.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IInAppBillingService {
    /** Test hook: when true the purchase screen ends paid. Set only by test code. */
    public static volatile boolean paid = false;

    private static final IInAppBillingService INSTANCE = new IInAppBillingService();

    /** Purchases made while `paid` was set and not yet consumed: sku to purchase data. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private int orders;

    /** Stands in for binding to the service ("com.android.vending.billing.InAppBillingService.BIND"). */
    public static IInAppBillingService bind(Context context) {
        return INSTANCE;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    /**
     * RESPONSE_CODE, and in BUY_INTENT the answer the purchase screen gives: its result code, and
     * when paid the purchase data and signature.
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        bundle.putInt("RESPONSE_CODE", 0);
        Intent screen = new Intent();
        if (paid) {
            String data;
            try {
                JSONObject o = new JSONObject();
                o.put("orderId", "GPA.0000-" + (++orders));
                o.put("packageName", packageName);
                o.put("productId", sku);
                o.put("purchaseTime", System.currentTimeMillis());
                o.put("purchaseState", 0);
                o.put("developerPayload", developerPayload);
                o.put("purchaseToken", "token-" + sku + "-" + orders);
                data = o.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.put(sku, data);
            screen.putExtra("RESULT_CODE", Activity.RESULT_OK);
            screen.putExtra("RESPONSE_CODE", 0);
            screen.putExtra("INAPP_PURCHASE_DATA", data);
            screen.putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            screen.putExtra("RESULT_CODE", Activity.RESULT_CANCELED);
            screen.putExtra("RESPONSE_CODE", 1);
        }
        bundle.putParcelable("BUY_INTENT", screen);
        return bundle;
    }

    /**
     * Stands in for showing the purchase screen (startIntentSenderForResult on the BUY_INTENT): its
     * answer goes, on the main thread, to the activity's onActivityResult with the request code.
     */
    public static void startPurchaseScreen(final Activity activity, final Intent screen, final int requestCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, screen.getIntExtra("RESULT_CODE", Activity.RESULT_CANCELED), screen);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            signatures.add("");
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            try {
                if (new JSONObject(e.getValue()).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(e.getKey());
                    return 0;
                }
            } catch (JSONException ex) {
                return 6;
            }
        }
        return 8;
    }
}
