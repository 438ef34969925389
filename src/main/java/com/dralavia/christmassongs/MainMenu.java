/*
 * Runs the start screen: it plays one of three songs at random on a loop, wires buttons for
 * listening, rating, upgrading and more games, and, for users who have not upgraded to pro,
 * handles ad consent and loads a banner. onCreate may show a cross-promotion dialog, chosen by a
 * launch counter kept in preferences. Each onResume lays out the views through adjust and sets the
 * music volume from the stored slider position. Pro status sits in the static
 * Constants.IS_PRO_VERSION, which is read from the SETTINGS preferences in onCreate and onStart
 * and set directly by upgradeToPro. When it is true, adjust hides the upgrade button and the
 * banner.
 */
package com.dralavia.christmassongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dralavia.christmassongs.billing.BillingManager;
import com.dralavia.christmassongs.billing.BuyCoinsDialog;
import com.dralavia.christmassongs.housing_ad.HousingConstants;
import com.dralavia.christmassongs.housing_ad.HousingDialog;
import com.dralavia.christmassongs.housing_ad.MoreGames;
import com.dralavia.christmassongs.housing_ad.OnHousingDataLoaded;
import com.dralavia.christmassongs.util.Constants;
import com.dralavia.christmassongs.housing_ad.SizeUtil;

import java.util.Random;

public class MainMenu extends Activity  implements UpdateActivityInterface, OnHousingDataLoaded {
    /**
     * PREF_NAME_SETTINGS and MY_PREFS both name the "SETTINGS" file, so the preselling flag and
     * the pro flag share one preferences file, while "Sounds" holds the play count, the volume
     * position and the open count.
     */
    private static final String PREF_NAME = "Sounds",PREF_NAME_SETTINGS = "SETTINGS";
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private Activity thisActivity;

 public static final String COUNT_OF_LAUNCHES = "count_of_launches";

    private static String MY_PREFS = "SETTINGS";
    private static final String KEY_SOUND_POSITION = "com.dralavia.cristmassongs.sound.position";

    private BuyCoinsDialog mBuyCoinsDialog;
    private Button mButtonListen,mButtonMore,mButtonRate,mbuttonUpgrade;
    private MediaPlayer menuPlayer;
    /**
     * Raw tracks for the menu music; onCreate picks one with equal chance each time the activity
     * is created.
     */
    private int[] songResources = {R.raw.jingle_bells_original, R.raw.deck_the_halls_original, R.raw.we_wish_you};
    private ImageView mSettingsImage;
    private ImageView mTitleImage;
    private Space mSpace;
    private FirebaseAnalytics firebaseAnalytics;
    private AdView adView;
    /**
     * Set true whenever no housing dialog is shown or one reports that it closed.
     */
    private boolean isHousingDialogClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView();

        thisActivity=this;
        setContentView(R.layout.activity_main_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        housingAd();
        // Screen size must be recorded before adjust calls SizeUtil.relativeH, which first happens
        // in onResume.
        SizeUtil.initScreenSize(getWindowManager());
        // for billing
        new BillingManager(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        mTitleImage=findViewById(R.id.titleImageView);
        mButtonListen=findViewById(R.id.button_listen);
        mButtonMore=findViewById(R.id.button_more);
        mButtonRate=findViewById(R.id.button_rate);
        mbuttonUpgrade=findViewById(R.id.button_upgrade);
        mSpace=findViewById(R.id.space);

        // The child-directed tag and G rating are applied before MobileAds.initialize, so every
        // later ad request carries them.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTagForChildDirectedTreatment(
                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this,
                getString(R.string.admob_app_id));

        adView = findViewById(R.id.adView);
        // Consent handling and banner loading happen only in the free build; a null request from
        // GDPRManager leaves the banner empty. onStart has not run yet, so the stored pro state is
        // read here.
        Constants.IS_PRO_VERSION = getSharedPreferences(MY_PREFS, 0).getBoolean("com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO", false);
        if (!Constants.IS_PRO_VERSION) {
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("90789527395DAFE5B65D70E844BA0AA5");
            ConsentInformation.getInstance(getApplicationContext()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

            GDPRManager gdprManager = new GDPRManager(this);
            gdprManager.initialize();

            AdRequest adRequest = GDPRManager.getAdRequest(MainMenu.this);
            if (adRequest != null) {

                adView.loadAd(adRequest);
            }
        }

        Random rnd = new Random();
        // nextInt(3) yields 0, 1 or 2, one index into songResources.
        startMenuMusic(songResources[rnd.nextInt(songResources.length)]);

        mButtonListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainMenu.this,ListenMenu.class);
                startActivity(intent);
            }
        });

        mSettingsImage = findViewById(R.id.settings);
        mSettingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

                builder.setMessage(R.string.dialog_message)
                        .setTitle(R.string.dialog_title);
                builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears the stored ad consent through GDPRManager; the dialog closes on
                        // its own after a button press.
                        GDPRManager.resetConsent(MainMenu.this);
                    }
                });
                builder.setNegativeButton(R.string.canceleng, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

        mButtonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    String appPackageName = getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(),"Cannot connect",Toast.LENGTH_SHORT).show();
                }

            }
        });
        mbuttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeToProDialog();
            }
        });
        mButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenu.this, MoreGames.class);
                startActivity(intent);
            }
        });

        pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        prefSettings = getSharedPreferences(PREF_NAME_SETTINGS, 0);
        // A missing key counts as 0, so a fresh install also takes the branch below.
        int played = pref.getInt("com.dralavia.christmassongs.playedcount", 0);
        Log.i("chrms", "played = " + played);
        SharedPreferences.Editor editor = prefSettings.edit();
        // Only the zero case writes anything; when played is above 0, IS_SELLING_NEW keeps
        // whatever value it already had. commit writes synchronously before the log below reads
        // the flag.
        if (played == 0) {
            editor.putBoolean("com.dralavia.christmassongs.ispreselling", true);
            Constants.IS_SELLING_NEW = true;
            editor.commit();
        }
        Log.i("chrms", "is selling new =" + Constants.IS_SELLING_NEW);


    }

    private void showUpgradeToProDialog() {
        // One dialog instance is created lazily and reused on later presses.
        if (mBuyCoinsDialog == null) {
            mBuyCoinsDialog = new BuyCoinsDialog();
        }

        // DialogFragment.show throws IllegalStateException if the activity state is already saved;
        // the press is then ignored, but the analytics event is still logged.
        try {
            mBuyCoinsDialog.setCancelable(false);
            mBuyCoinsDialog.show(getFragmentManager(), "watchVideoDialog");
        } catch (IllegalStateException e) {

        }

        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent("Upgr_menu_prs", null);

    }

    /**
     * Sizes the title, buttons, spacer and banner from SizeUtil.relativeH, then enlarges the
     * buttons for pro users. It runs on every onResume and after upgradeToPro, so it must stay
     * idempotent.
     */
    public void adjust(){
        RelativeLayout.LayoutParams titleImageParams=(RelativeLayout.LayoutParams) mTitleImage.getLayoutParams();
        RelativeLayout.LayoutParams listenButtonParams = (RelativeLayout.LayoutParams) mButtonListen.getLayoutParams();
        RelativeLayout.LayoutParams moreButtonParams = (RelativeLayout.LayoutParams) mButtonMore.getLayoutParams();
        RelativeLayout.LayoutParams rateButtonParams = (RelativeLayout.LayoutParams) mButtonRate.getLayoutParams();

        RelativeLayout.LayoutParams adViewParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        RelativeLayout.LayoutParams spaceParams=(RelativeLayout.LayoutParams) mSpace.getLayoutParams();

        RelativeLayout.LayoutParams upgradeButtonParams = (RelativeLayout.LayoutParams) mbuttonUpgrade.getLayoutParams();


        titleImageParams.height= SizeUtil.relativeH(15);
        // The title keeps a 6.6:1 aspect ratio; if relativeH(15) returned 300, the width would be
        // 1980.
        titleImageParams.width=(int)(titleImageParams.height*6.6f);

        upgradeButtonParams.height = SizeUtil.relativeH(15);
        rateButtonParams.height=upgradeButtonParams.height;
        moreButtonParams.height=upgradeButtonParams.height;

        listenButtonParams.height=upgradeButtonParams.height;

        // Widths are derived here from the base height and are not recomputed in the pro branch,
        // so pro buttons grow taller, to relativeH(20), but keep the width of 2.5 × relativeH(15).
        upgradeButtonParams.width=(int)(listenButtonParams.height*2.5f);
        rateButtonParams.width=upgradeButtonParams.width;
        moreButtonParams.width=upgradeButtonParams.width;
        listenButtonParams.width=upgradeButtonParams.width;


        spaceParams.height=SizeUtil.relativeH(5);
        adViewParams.height=SizeUtil.relativeH(15);
        if (Constants.IS_PRO_VERSION) {

            mbuttonUpgrade.setVisibility(View.GONE);
           spaceParams.height=SizeUtil.relativeH(10);
           upgradeButtonParams.height = SizeUtil.relativeH(20);
            rateButtonParams.height=upgradeButtonParams.height;
            moreButtonParams.height=upgradeButtonParams.height;

            listenButtonParams.height=upgradeButtonParams.height;

            if (adView!=null) {
                // INVISIBLE rather than GONE, so the banner's relativeH(15) height still takes up
                // layout space.
                adView.setVisibility(View.INVISIBLE);
            }
        }

    }
    /**
     * Decides from a launch counter whether to show the cross-promotion dialog. Data is requested
     * for the device language even when the dialog is not shown. With FIRST_TIME_HOUSING_RATE = 2
     * and HOUSING_RATE = 4, the counter starts at 1; launch 1 raises it to 2, and launch 2 shows
     * the dialog, resets it to 1 and sets CHANGE_HOUSING_RATE. From then on the dialog appears
     * every fourth launch, whenever the count reaches 4.
     */
    private void housingAd() {
        SharedPreferences sharedPreferences = getSharedPreferences(HousingConstants.HOUSING_PREF_NAME, MODE_PRIVATE);
        int countOfLaunches = sharedPreferences.getInt(COUNT_OF_LAUNCHES, 1);
        int housingRate = HousingConstants.HOUSING_RATE, repeatRate = 1;
        String language;
         // Android N and later expose a locale list; the first entry is the primary language, and
         // older versions only have the single locale field.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             language = getResources().getConfiguration().getLocales().get(0).getLanguage();
         } else {
             language  = getResources().getConfiguration().locale.getLanguage();
         }
        final HousingDialog housingDialog = new HousingDialog();
        housingDialog.loadData(language, this);
        // Pro users never see the dialog, and their counter is left unchanged.
        if (Constants.IS_PRO_VERSION) {
            isHousingDialogClosed = true;

        } else if (countOfLaunches < HousingConstants.HOUSING_RATE &&
                (countOfLaunches != HousingConstants.FIRST_TIME_HOUSING_RATE || sharedPreferences.getBoolean(HousingConstants.CHANGE_HOUSING_RATE, false))) {
            countOfLaunches++;
            sharedPreferences.edit().putInt(COUNT_OF_LAUNCHES, countOfLaunches).apply();
            isHousingDialogClosed = true;

        } else {
            // The counter resets even when offline, but CHANGE_HOUSING_RATE is set only when the
            // dialog is shown, so after an offline reset the early first-time slot applies again.
            countOfLaunches = 1;
            sharedPreferences.edit().putInt(COUNT_OF_LAUNCHES, countOfLaunches).apply();
            Log.i("chrsm","rate is "+housingRate+"repet "+repeatRate);
            if (isOnline(getApplicationContext())) {

                Log.i("chrsm","onlineee "+housingRate+"repet "+repeatRate);
                sharedPreferences.edit().putBoolean(HousingConstants.CHANGE_HOUSING_RATE, true).apply();
                housingDialog.show(getFragmentManager(), "housing");
            } else {
                isHousingDialogClosed = true;
            }
        }


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_menu, menu);
        return true;
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network;
     * otherwise it reports whether that network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void upgradeToPro() {
        Constants.IS_PRO_VERSION=true;
        adjust();


    }


    @Override
    public void updateSongs() {

    }

    @Override
    public void onHousingOrSplashClosed() {
        isHousingDialogClosed = true;

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The AdView must follow the activity lifecycle: pause here, resume in onResume, destroy
        // in onDestroy.
        if (adView != null) adView.pause();
        if (menuPlayer != null && menuPlayer.isPlaying()) {
            menuPlayer.pause();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (menuPlayer != null && menuPlayer.isPlaying()) {
            menuPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        // The consent-reset icon stays visible only when the request location is in the EEA or
        // unknown.
        if (!(ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown())) {
            mSettingsImage.setVisibility(View.GONE);
        }
        adjust();

        if (menuPlayer != null&&!menuPlayer.isPlaying()) {
            menuPlayer.start();
            Log.i("BTR_ONRESUME","RESUMED");
            int position;
            pref=getSharedPreferences(PREF_NAME,MODE_PRIVATE);
            // With no stored position, the default is 99, which maps to full volume.
            position=pref.getInt(KEY_SOUND_POSITION,99);

            Log.i("BTR_ONRESUME","RESUMED"+position);
            // Position 0 is raised to 1, giving volume 1 − log(99)/log(100) ≈ 0.002. Position 100
            // is lowered to 99 because 100 − 100 = 0 and log(0) is negative infinity.
            if (position==0){
                setVolumeLevel(1);
            }
            else if (position==100){
                setVolumeLevel(99);
            }
            else {
                setVolumeLevel(position);
            }

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy an AdView before activity destroys.
        if (adView != null) adView.destroy();
        if (menuPlayer != null) {
            try {
                menuPlayer.release();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Maps the slider position to a logarithmic volume level
    private void setVolumeLevel(int soundPosition) {
        final int maxVolume = 100;
        int currVolume = maxVolume - soundPosition;
        float log = (float) (Math.log(currVolume) / Math.log(maxVolume));
        menuPlayer.setVolume(1 - log, 1 - log);


    }

    /**
     * The argument is a raw resource id. A null player from create()
     * leaves the menu silent, and the later null checks cover that case.
     */
    private void startMenuMusic(int songResource) {
        menuPlayer=MediaPlayer.create(getApplicationContext(),songResource);
        if (menuPlayer != null) {
            // Looping keeps the chosen song repeating for as long as the menu is open.
            menuPlayer.setLooping(true);

            menuPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    Log.i("Playing sound", " ");
                    menuPlayer.start();
                }
            });
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Each start adds one to APP_OPEN_COUNT with a synchronous commit.
        pref=getSharedPreferences(PREF_NAME,MODE_PRIVATE);


        int opencount=pref.getInt(Constants.APP_OPEN_COUNT,0);
        SharedPreferences.Editor editor=pref.edit();
        editor.putInt(Constants.APP_OPEN_COUNT,opencount+1);
        editor.commit();

        SharedPreferences pref_is_pro = this.getSharedPreferences(MY_PREFS, 0);
       // The pro flag is re-read on every start, so a purchase saved to preferences while another
       // screen was open is picked up before onResume calls adjust.
       Constants.IS_PRO_VERSION= pref_is_pro.getBoolean("com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO",false);
       Log.i("chrms is pro",Constants.IS_PRO_VERSION+"");
    }
public SharedPreferences pref;
public SharedPreferences prefSettings;



}
