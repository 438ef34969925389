/*
 * Dialog that sells one song unlock, chosen by the "songID" argument. Songs 8, 9 and 10 map in
 * order to this class's three product ids. Creating it builds a new BillingManager, reads the
 * argument, and sizes a single buy button and a close button the same way the coins dialog does.
 * Both buttons dismiss the dialog and stop the media player if one exists and is playing.
 */
package com.dralavia.christmassongs.billing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dralavia.christmassongs.R;
import com.dralavia.christmassongs.housing_ad.SizeUtil;

public class BuySongDialog extends DialogFragment implements View.OnClickListener, BillingCallbacks {
    private Dialog mDialog;
    public OnClickListener mWatchListener;
    private boolean mMediationAdLoaded = false;
    private FirebaseRemoteConfig remoteConfig;

    private BillingManager billingManager;
    private static boolean IS_SALE_DIALOG;

    /**
     * The default 8 is always replaced in onCreateDialog.
     */
    private int songID = 8;

    public BuySongDialog() {
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    private MediaPlayer mMediaPlayer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setContentView(R.layout.buy_songs_dialog);
        // Replaces the shared billing client and reconnects, just as the coins dialog does.
        billingManager = new BillingManager(getActivity());
        onConnected();

        // Arguments must be present and hold "songID" between 8 and 10. A missing key reads as 0,
        // which gives index -8 when the buy button is pressed.
        songID = getArguments().getInt("songID");
        adjust();

        return mDialog;
    }

    /**
     * Same strings as BillingManager's indexes 2 to 4, in the same order.
     */
    static final String[] inAppPurchasesIds = {
            "com.dralavia.christmassongs_twelve_days",
            "com.dralavia.christmassongs_christmas_tree",
            "com.dralavia.christmassongs.silent_night"
    };

    /**
     * Ordered like inAppPurchasesIds, so one index selects matching artwork and demo sound.
     */
    private int[] dialogBackground = {R.drawable.twelve_days, R.drawable.o_christmas, R.drawable.silent};
    private int[] demoSounds = {R.raw.twelve_days_demo, R.raw.christmas_tree_demo, R.raw.silent_night_demo};

    @Override
    public void onClick(View v) {
    }

    private void adjust() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        SizeUtil.initScreenSize(screenWidth, screenHeight);

        int dialogWidth = (int) (SizeUtil.screenW() * 0.7f);
        int dialogHeight = (int) (dialogWidth * 0.9f);

        View mainLayout = mDialog.findViewById(R.id.mainLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;


        // Same geometry as the coins dialog: a 756-wide box gives a 604 row, halved below to 302.
        int priceLayoutWidth = (int) (dialogWidth / 1.25f);
        int priceLayoutHeight = (int) (priceLayoutWidth / 7f);


        LinearLayout priceLayout = (LinearLayout) mDialog.findViewById(R.id.pricelayout);
        Button buy = (Button) mDialog.findViewById(R.id.button1_49);

        buy.setBackgroundResource(R.drawable.buttons_149);

        LinearLayout.LayoutParams buyLayoutParams = (LinearLayout.LayoutParams) buy.getLayoutParams();

        buy.setEnabled(true);
        priceLayout.getLayoutParams().width = (priceLayoutWidth / 2);
        priceLayout.getLayoutParams().width = priceLayoutWidth / 2;
        // Margins are raw pixels and do not scale with the screen.
        buyLayoutParams.setMargins(50, 0, 50, 50);

        priceLayout.getLayoutParams().height = priceLayoutHeight;
        ((RelativeLayout.LayoutParams) priceLayout.getLayoutParams()).bottomMargin = priceLayoutHeight / 6;

        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Song ids start at 8
                billingManager.purchase(inAppPurchasesIds[(songID - 8)]);
                mDialog.dismiss();
                // Only the if covers the stop call; the null check guards against no player having
                // been created.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            }
        });

        mDialog.findViewById(R.id.closeButton).setBackgroundResource(R.drawable.buttons_close);
        Button later = (Button) mDialog.findViewById(R.id.closeButton);
        later.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops playback only when the dialog was actually showing.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    dialogIsRemoved();
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                }
            }
        });

        int laterHeight = (int) (dialogHeight / 7.1f);

        // Square close button about a seventh of the box height.
        later.getLayoutParams().height = later.getLayoutParams().width = laterHeight;
    }

    private void dialogIsRemoved() {
    }

    /**
     * Sets this class's own static flag, separate from the coins dialog's; only a value of exactly
     * 1 counts as a sale.
     */
    private void isSaleActive() {

        int activate_sale = (int) remoteConfig.getLong("activate_sale");
        Log.i("chrms", activate_sale+"");

        if (activate_sale == 1) {
            IS_SALE_DIALOG = true;

        } else {
            IS_SALE_DIALOG = false;
        }
    }

    @Override
    public void onResume() {
        // Refreshes SizeUtil with the current screen size on each resume.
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
