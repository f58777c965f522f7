// Stand-in for Google Play billing (com.android.billingclient 1.x), which no registry here serves.
// Only the members BillingManager calls. It connects, sells nothing: no SKU details, and a billing
// flow completes no purchase. Purchases exist only where a test's own call adds one (addPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    private final SharedPreferences purchases;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context) {
        purchases = purchasesOf(context);
    }

    private static SharedPreferences purchasesOf(Context context) {
        return context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE);
    }

    /** For tests only: records a purchase of the SKU, as if the store had completed it. */
    public static void addPurchase(Context context, String sku) {
        purchasesOf(context).edit().putBoolean(sku, true).apply();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(OK);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (String sku : purchases.getAll().keySet()) {
            list.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(OK, Collections.<SkuDetails>emptyList()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return USER_CANCELED;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
