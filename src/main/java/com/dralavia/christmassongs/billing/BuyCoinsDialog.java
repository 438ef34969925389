/*
 * Full-screen dialog that offers the pro upgrade at a regular or a sale price. Creating it builds
 * a new BillingManager, sizes the layout from the screen width, and picks the sale or regular
 * layout from a static flag. The flag is set from the remote-config value "activate_sale" in
 * onStart and after a successful fetch. Both run after the layout is built, so a changed value
 * shows up only in a dialog created later. Each buy button starts a purchase by id index and
 * closes the dialog.
 */
package com.dralavia.christmassongs.billing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dralavia.christmassongs.R;
import com.dralavia.christmassongs.housing_ad.SizeUtil;

import java.util.HashMap;

public class BuyCoinsDialog extends DialogFragment implements View.OnClickListener, BillingCallbacks {
    private Dialog mDialog;
    public OnClickListener mWatchListener;
    private boolean mMediationAdLoaded = false;
    private FirebaseRemoteConfig remoteConfig;

    private BillingManager billingManager;
    /**
     * Static, so every instance shares it and it outlives a single dialog. It is false until
     * isSaleActive first runs.
     */
    private static boolean IS_SALE_DIALOG;

    public BuyCoinsDialog() {
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme fills the screen; adjust() sets the size of the visible box.
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setContentView(R.layout.buy_coins_dialog);
        // Each new dialog replaces the shared billing client and reconnects.
        billingManager = new BillingManager(getActivity());
        // Calls its own empty callback directly rather than waiting for a connection.
        onConnected();
        // Must follow setContentView, since adjust() looks up views in mDialog.
        adjust();


        return mDialog;
    }


    @Override
    public void onClick(View v) {
    }

    private void adjust() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        SizeUtil.initScreenSize(screenWidth, screenHeight);

        // Example: if screenW() gives 1080, the box is 756 wide and 680 high (756 × 0.9 = 680.4,
        // truncated).
        int dialogWidth = (int) (SizeUtil.screenW() * 0.7f);
        int dialogHeight = (int) (dialogWidth * 0.9f);

        View mainLayout = mDialog.findViewById(R.id.mainLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;

        mDialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.upgrade_dialog_bg);
        // Developer mode together with fetch(0) asks the server on every open instead of using a
        // cached value.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        HashMap<String, Object> defaultConfigMap = new HashMap<>();
        // Without a fetched value the key reads 0, which keeps the sale off.
        defaultConfigMap.put("activate_sale", 0);
        remoteConfig.setDefaults(defaultConfigMap);

        // Tied to the activity, so the listener is dropped when the activity stops. Success
        // activates the values and updates the flag but does not rebuild this layout.
        remoteConfig.fetch(0).addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                remoteConfig.activateFetched();
                isSaleActive();
            }
        });


        // With the 756 example, the price row is 604 by 86 (604 / 7 = 86.3, truncated).
        int priceLayoutWidth = (int) (dialogWidth / 1.25f);
        int priceLayoutHeight = (int) (priceLayoutWidth / 7f);


        LinearLayout priceLayout = (LinearLayout) mDialog.findViewById(R.id.pricelayout);
        Button buy = (Button) mDialog.findViewById(R.id.button1_99);
        Button buy_sale = (Button) mDialog.findViewById(R.id.buttons_099sale);

        buy.setBackgroundResource(R.drawable.buttons_199);
        buy_sale.setBackgroundResource(R.drawable.buttons_099sale);

        LinearLayout.LayoutParams buyLayoutParams = (LinearLayout.LayoutParams) buy.getLayoutParams();
        LinearLayout.LayoutParams buySaleLayoutParams = (LinearLayout.LayoutParams) buy_sale.getLayoutParams();

        // The sale layout shows both buttons but disables the regular one. The regular layout
        // hides the sale button and halves the row, which gives 302 in the example. Margins are
        // raw pixels.
        if (IS_SALE_DIALOG) {
            priceLayout.getLayoutParams().width = priceLayoutWidth;
            buy.setBackgroundResource(R.drawable.btn_1_99_sale);
            buy.setEnabled(false);
            mDialog.findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.sale_dialog_bg);
            buyLayoutParams.setMargins(80, 0, 80, 30);
            buySaleLayoutParams.setMargins(80, 0, 80, 30);
        } else {
            buy.setEnabled(true);
            priceLayout.getLayoutParams().width = (priceLayoutWidth / 2);
            priceLayout.getLayoutParams().width = priceLayoutWidth / 2;
            buy_sale.setVisibility(View.GONE);
            buyLayoutParams.setMargins(0, 0, 0, 50);
        }

        priceLayout.getLayoutParams().height = priceLayoutHeight;
        ((RelativeLayout.LayoutParams) priceLayout.getLayoutParams()).bottomMargin = priceLayoutHeight / 6;


        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 0 is the regular pro id. The dialog closes at once, and BillingManager
                // applies the result later.
                billingManager.purchase(BillingManager.inAppPurchasesIds[0]);
                mDialog.dismiss();
            }
        });

        buy_sale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 1 is the sale pro id.
                billingManager.purchase(BillingManager.inAppPurchasesIds[1]);
                mDialog.dismiss();
            }
        });

        mDialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.buttons_close);
        Button later = (Button) mDialog.findViewById(R.id.closeButton);
        later.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check keeps a repeated tap from dismissing twice.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    dialogIsRemoved();
                }
            }
        });

        int laterHeight = (int) (dialogHeight / 7.1f);

        // Square close button about a seventh of the box height, 95 for a height of 680.
        later.getLayoutParams().height = later.getLayoutParams().width = laterHeight;
    }

    private void dialogIsRemoved() {
    }

    private void isSaleActive() {

        // Only exactly 1 turns the sale on; any other value, including the default 0, turns it
        // off.
        int activate_sale = (int) remoteConfig.getLong("activate_sale");
        Log.i("chrms", activate_sale + "");

        if (activate_sale == 1) {
            IS_SALE_DIALOG = true;

        } else {
            IS_SALE_DIALOG = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        SizeUtil.initScreenSize(screenWidth, screenHeight);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the already activated remote values. This runs after onCreateDialog, so it does
        // not affect the layout just built.
        isSaleActive();
    }

    public void setMediationAdLoaded(boolean mediationAdLoaded) {
        mMediationAdLoaded = mediationAdLoaded;
    }

    public void setWatchListener(OnClickListener watchListener) {
        mWatchListener = watchListener;
    }

    @Override
    public void onConnected() {

    }
}
