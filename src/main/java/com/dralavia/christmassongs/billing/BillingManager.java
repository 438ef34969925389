/*
 * Wraps one Play Billing client, kept in a static field, that buys and unlocks the app's in-app
 * items. Constructing a manager ends any earlier client, builds a new one with this instance as
 * its purchase listener, and connects asynchronously. On a successful connection it consumes every
 * owned in-app item and reads the purchase history to restore one unlock. A consumed purchase,
 * whether found at startup or returned by onPurchasesUpdated after purchase() opens the Play
 * screen, sets a flag in the "SETTINGS" preferences and in Constants, asks the activity to
 * refresh, and logs an analytics event. The dialogs call purchase(); its result is never returned
 * directly and arrives later through onPurchasesUpdated.
 */
package com.dralavia.christmassongs.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.christmassongs.UpdateActivityInterface;
import com.dralavia.christmassongs.util.Constants;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Shared by every instance, so consume() and purchase() on any manager go through whichever
     * client was built last.
     */
    private static BillingClient mBillingClient;
    private Activity mActivity;
    /**
     * Position matters: indexes 0 and 1 both unlock pro, and 2 to 4 each unlock one song.
     * BuyCoinsDialog picks its ids by index 0 and 1.
     */
    static final String[] inAppPurchasesIds = {
            "com.dralavia.christmassongs_buypro1_99",
            "com.dralavia.christmassongs_buypro_sale_099",
            "com.dralavia.christmassongs_twelve_days",
            "com.dralavia.christmassongs_christmas_tree",
            "com.dralavia.christmassongs.silent_night"
    };
    /**
     * Taken from the application context; consume() still checks it for null before logging.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private static final int[] coinsCount = {10, 25, 50, 100, 250};
    /**
     * Set only by the DialogFragment constructor; the setup callback checks it for
     * BillingCallbacks before calling onConnected.
     */
    private DialogFragment dialogFragment;

    /**
     * Keeps the dialog in this instance, then constructs a second manager from the dialog's
     * activity; that second instance creates and connects the shared client.
     */
    BillingManager(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
        new BillingManager(dialogFragment.getActivity());
    }

    public BillingManager(Activity activity) {
        // The activity must be non-null: it supplies the context for analytics, the client and
        // preferences, and hosts the purchase screen.
        mActivity = activity;

        firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.getApplicationContext());

        // Closes the earlier connection before the static field is overwritten and the old client
        // can no longer be reached.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }

        // Registering this instance routes every purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any response other than OK skips consuming and restoring entirely, with no
                // retry.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (dialogFragment != null && dialogFragment instanceof BillingCallbacks) {
                        ((BillingCallbacks) dialogFragment).onConnected();
                    }
                    // Owned items are consumed here and their unlocks applied in the consume
                    // callback. Once consumed they stop appearing as owned, so the history query
                    // below is what restores them later.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchasesResult.getPurchasesList() != null) {
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            if (purchase != null) {
                                consume(purchase);
                            }
                        }
                    }
                    // The history callback ignores its response code and relies only on the list
                    // contents.
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                            // A null or empty history restores nothing and leaves every flag as it
                            // was.
                            if (purchasesList != null && !purchasesList.isEmpty()) {
                                // Example: if the history lists a Silent Night purchase first and
                                // a pro purchase second, only the Silent Night flag is set on this
                                // pass.
                                for (Purchase purchase : purchasesList) {
                                    System.out.println("BILLING_MANAGER history purchase = " + purchase.toString());
                                    String purchaseId = purchase.getSku();
                                    Log.i("chrms", "purchaseId " + purchaseId);
                                    // Either the regular or the sale pro id unlocks pro.
                                    if (purchaseId.equals(inAppPurchasesIds[0]) || purchaseId.equals(inAppPurchasesIds[1])) {
                                        // The preference keeps the unlock across restarts; the
                                        // Constants flag updates the running process at once.
                                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                                .edit()
                                                .putBoolean("com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO", true)
                                                .apply();
                                        Constants.IS_PRO_VERSION = true;
                                    }

                                    if (purchaseId.equals(inAppPurchasesIds[2])) {
                                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                                .edit()
                                                .putBoolean("com.dralavia.christmassongs.pref.twelve_days", true)
                                                .apply();
                                        Constants.IS_TWELVE_DAYS_BOUGHT = true;
                                    }

                                    if (purchaseId.equals(inAppPurchasesIds[3])) {
                                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                                .edit()
                                                .putBoolean("com.dralavia.christmassongs.pref.christmas_tree", true)
                                                .apply();
                                        Constants.IS_CHRISTMAS_TREE_BOUGHT = true;
                                        Log.i("chrms", "christmas tree purchased ");
                                    }

                                    if (purchaseId.equals(inAppPurchasesIds[4])) {
                                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                                .edit()
                                                .putBoolean("com.dralavia.christmassongs.pref.silent_night", true)
                                                .apply();
                                        Constants.IS_SILENT_NIGHT_BOUGHT = true;
                                    }

                                    // The activity is refreshed even when the history entry's id
                                    // matches none of the five ids.
                                    if (mActivity instanceof UpdateActivityInterface) {
                                        ((UpdateActivityInterface) mActivity).upgradeToPro();
                                    }
                                    if (mActivity instanceof UpdateActivityInterface) {
                                        ((UpdateActivityInterface) mActivity).updateSongs();
                                    }

                                    // Only the first history entry is applied
                                    break;
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Name of the private preferences file that every unlock flag is written to; both the history
     * path and the consume path use it.
     */
    private static String MY_PREFS = "SETTINGS";

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            System.out.println("BILLING updated");
            for (Purchase purchase : purchases) {
                String[] inAppPurchasesIds = BillingManager.inAppPurchasesIds;
                // Purchases whose id is not in the list are left unconsumed. Example: a
                // twelve-days purchase matches index 2 only, so it is consumed once.
                for (String id : inAppPurchasesIds) {
                    if (id.equals(purchase.getSku())) {
                        consume(purchase);
                    }
                }
            }
        }
    }

    /**
     * The unlock is applied only inside the callback, after Play confirms consumption. A failed
     * consume sets no flag here, though the history query on a later connection may still restore
     * it. Consuming also lets the same item be bought again.
     */
    private void consume(final Purchase purchase) {
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The id comes from the captured purchase, because the callback is given only
                    // the token.
                    String purchaseId = purchase.getSku();

                    if (purchaseId.equals(inAppPurchasesIds[0]) || purchaseId.equals(inAppPurchasesIds[1])) {

                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO", true)
                                .apply();
                        Constants.IS_PRO_VERSION = true;
                    }

                    if (purchaseId.equals(inAppPurchasesIds[2])) {
                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("com.dralavia.christmassongs.pref.twelve_days", true)
                                .apply();

                        Constants.IS_TWELVE_DAYS_BOUGHT = true;
                    }

                    if (purchaseId.equals(inAppPurchasesIds[3])) {
                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("com.dralavia.christmassongs.pref.christmas_tree", true)
                                .apply();

                        Constants.IS_CHRISTMAS_TREE_BOUGHT = true;
                        Log.i("chrms", "christmas tree purchased ");
                    }

                    if (purchaseId.equals(inAppPurchasesIds[4])) {
                        mActivity.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("com.dralavia.christmassongs.pref.silent_night", true)
                                .apply();
                        Constants.IS_SILENT_NIGHT_BOUGHT = true;
                    }

                    // Both refresh calls run for every successful consume, whatever the id.
                    if (mActivity instanceof UpdateActivityInterface) {
                        ((UpdateActivityInterface) mActivity).upgradeToPro();
                    }
                    if (mActivity instanceof UpdateActivityInterface) {
                        ((UpdateActivityInterface) mActivity).updateSongs();
                    }

                    // The same event name is logged for song unlocks as for pro.
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("BUY_Pro_EVENT", null);
                    }
                }
            }
        };
        // The purchase token tells Play which purchase to consume.
        mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);
    }

    /**
     * Opens the Play purchase screen over mActivity using the shared client. The outcome reaches
     * onPurchasesUpdated, and the launch result is ignored.
     */
    void purchase(final String purchaseId) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(purchaseId)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }
}
