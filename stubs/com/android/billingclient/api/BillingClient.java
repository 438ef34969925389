/**
 * Stand-in for the Play Billing library's BillingClient (1.x API): connects OK and owns nothing;
 * a billing flow is paid only for a sku a test put in with putPurchase, otherwise the user cancels.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<Purchase> HISTORY = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Test hook: the next billing flow for this sku is paid; its token is "token-" + sku. */
    public static void putPurchase(String sku) {
        PURCHASES.add(new Purchase(sku, "token-" + sku));
    }

    /** Test hook: queryPurchaseHistoryAsync lists a purchase of this sku. */
    public static void putPurchaseHistory(String sku) {
        HISTORY.add(new Purchase(sku, "token-" + sku));
    }

    /** Test hook: forgets all purchases and history. */
    public static void clearPurchases() {
        PURCHASES.clear();
        HISTORY.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Answers OK on the main thread once the caller's current work is done, as a bound service would. */
    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<>(HISTORY));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        boolean owned = PURCHASES.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
        consumeListener.onConsumeResponse(owned ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : PURCHASES) {
            if (purchase.getSku().equals(params.getSku())) {
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                return BillingResponse.OK;
            }
        }
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
