package com.dralavia.christmassongs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.christmassongs.billing.BuySongDialog;
import com.dralavia.christmassongs.util.Constants;
import com.dralavia.christmassongs.housing_ad.SizeUtil;

public class ListenMenu extends Activity implements UpdateActivityInterface{

	private Activity thisActivity;
	private static final String PREF_NAME = "Sounds";
	private static final String PREF_NAME_SETTINGS = "SETTINGS";
	
	/** The view to show the ad. */
	private AdView adView;

	/** Your ad unit id. Replace with your actual ad unit id. */
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private AdRequest adRequest;
	private InterstitialAd interstitial;
	private LinearLayout mImagesLayout;
	private ImageButton songButtons[];
	private FirebaseAnalytics firebaseAnalytics;
	Dialog dialog = null;
	public SharedPreferences pref;
	private BuySongDialog mBuySongDialog;
	
	private    boolean mIsDialogOpened = false; //If rate dialog opened

	private HorizontalScrollView mScroll;

	/**
	 * Position in this array is the song order: button i starts the player with song id i+1 and
	 * logs Player.SONG_TITLES[i], so both lists must stay in the same order and length.
	 */
	private int IDS[] =
	{
		R.id.songImage1,
		R.id.songImage2,
		R.id.songImage3,
		R.id.songImage4,
		R.id.songImage5,
		R.id.songImage6,
		R.id.songImage7,
		R.id.songImage8,
		R.id.songImage9,
		R.id.songImage10,
		R.id.songImage11,
		R.id.songImage12,
			R.id.songImage13,
			R.id.songImage14,
			R.id.songImage15,
			R.id.songImage16,
		R.id.songImage17

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 

	{
		
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Keep the screen on
		
	      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	      	      WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SizeUtil.initScreenSize(getWindowManager());
		
		firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
		
		// These three purchase flags are written true on every create. onResume reads them back,
		// so those covers are always swapped in. The file name matches PREF_NAME_SETTINGS.
		SharedPreferences pref = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		pref.edit().putBoolean("com.dralavia.christmassongs.pref.twelve_days",true).apply();
		pref.edit().putBoolean("com.dralavia.christmassongs.pref.christmas_tree",true).apply();
		pref.edit().putBoolean("com.dralavia.christmassongs.pref.silent_night",true).apply();
			                                                                          
		setContentView(R.layout.activity_listen_menu);
		thisActivity = this;
		songButtons = new ImageButton[IDS.length];
		SongsActionListener actionListener = new SongsActionListener();
		for(int i = 0; i < IDS.length; i++){
			songButtons[i] = findViewById(IDS[i]);
			songButtons[i].setOnClickListener(actionListener);
		}

		adView = this.findViewById(R.id.adView);
		// In the pro version no ads load and interstitial stays null.
		if(!Constants.IS_PRO_VERSION){
			GDPRManager manager = new GDPRManager(this);
			manager.initialize();
			adRequest = GDPRManager.getAdRequest(this);
			if(adRequest != null){
				adView.loadAd(adRequest);
			}
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(MY_AD_UNIT_ID);
			interstitial.loadAd(adRequest);
		}
		// Must run after songButtons is filled and adView is found, because adjust reads their
		// layout params.
		adjust();
	}

	public void showRateDialog(String text, boolean rate)
	{
		
		dialog = new Dialog(this,android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.rate_dialog);
		Button btnRate= dialog.findViewById(R.id.btnrate);
		Button btnCancelRetedialog = dialog.findViewById(R.id.btncancelratedialog);
		TextView rateText = dialog.findViewById(R.id.rate_text);
		
		// These casts require the dialog background's parent to be a FrameLayout and both buttons'
		// parents to be RelativeLayouts. Otherwise they throw ClassCastException.
		FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) ((RelativeLayout)dialog.findViewById(R.id.dialog_background_rate)).getLayoutParams();
		RelativeLayout.LayoutParams rateBtnParams = (RelativeLayout.LayoutParams)btnRate.getLayoutParams();
		RelativeLayout.LayoutParams rateCancelBtnParams = (RelativeLayout.LayoutParams)btnCancelRetedialog.getLayoutParams();
		
		Typeface type = Typeface.createFromAsset(getAssets(), "font.otf");
		rateText.setTypeface(type);
		rateText.setText(text);
		
		mainParams.height = SizeUtil.relativeH(55);
		mainParams.width = SizeUtil.relativeW(65);
		
		// Example: a dialog 650 px wide gives oneBtnW 325 and xOffset 8. Each button is then 293
		// px wide. With margins of 24 and 16, the two buttons take 626 px, which fits inside 650.
		int oneBtnW = mainParams.width/2;
		int xOffset = oneBtnW/40;
		rateBtnParams.width = rateCancelBtnParams.width = oneBtnW - 4*xOffset;
		rateBtnParams.height = rateCancelBtnParams.height = mainParams.height/4; 
		
		int yOffset = rateBtnParams.height/2;
		rateBtnParams.setMargins( 2*xOffset, 0,  xOffset, yOffset);
		rateCancelBtnParams.setMargins(xOffset,0,xOffset, yOffset);
		
		if(rate){
			btnRate.setBackgroundResource(R.drawable.buttons_rate);
		}
		else {
			btnRate.setBackgroundResource(R.drawable.buttons_share_dialog);
		}

		dialog.show();

		btnCancelRetedialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsDialogOpened = false;
				dialog.dismiss();;
			}
		});

		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsDialogOpened = false;
				pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
				boolean alreadyRated = pref.getBoolean(Constants.ALERADY_RATED, false);
				dialog.dismiss();
				if(!alreadyRated){

					Editor prefEditor = pref.edit();
					String playerPackageName = getPackageName();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playerPackageName)));
					prefEditor.putBoolean(Constants.ALERADY_RATED, true);
					// Rating also moves the play count past the multiple of 5, for example from 5
					// to 6, so the next onStart does not prompt straight away.
					prefEditor.putInt(Constants.PLAYED_COUNT, pref.getInt(Constants.PLAYED_COUNT, 0)+1);
					prefEditor.commit();

				}
				else{
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + "com.dralavia.christmassongs");
					share.setType("text/plain");
					startActivity(Intent.createChooser(share, "Choose App to Share the game"));
					Editor prefEditor = pref.edit();
					prefEditor.putBoolean(Constants.ALERADY_SHARED_PRESSED, true);
					prefEditor.commit();
				}
			}
		});
	}

	@SuppressLint("WrongViewCast")
	public void adjust() {
		
		mImagesLayout = findViewById(R.id.imagesLayout);
		mScroll = findViewById(R.id.horizontalScroll);
		
		
		
		// The casts assume imagesLayout sits in a FrameLayout, the ad in a RelativeLayout and each
		// song button in a LinearLayout.
		FrameLayout.LayoutParams imagesLayoutParams = (FrameLayout.LayoutParams) mImagesLayout.getLayoutParams();
		LinearLayout.LayoutParams[] songImagesParams = new LinearLayout.LayoutParams[IDS.length];
		RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams)adView.getLayoutParams();

		ViewGroup.LayoutParams listenBackground = findViewById(R.id.backgroundImageView).getLayoutParams();
		// The height follows the screen width. A 1920 px wide screen gives 514 px.
		listenBackground.height = (int)(SizeUtil.screenW()/3.73f);
		imagesLayoutParams.height = SizeUtil.relativeH(50);		
		
		adParams.height = SizeUtil.relativeH(15);
		for(int i = 0; i < IDS.length; i++){
			songImagesParams[i] = (LinearLayout.LayoutParams)songButtons[i].getLayoutParams();
			songImagesParams[i].height = imagesLayoutParams.height;
			Log.i("chrms", songImagesParams[i].height+" " + imagesLayoutParams.height*1.77f);
			// Covers keep a width of 1.77 times their height. A 540 px tall strip gives 955 px
			// wide buttons.
			songImagesParams[i].width = (int)(1.77f*imagesLayoutParams.height);
		}
		// The delays let the sizes set above be laid out before scrolling. The later scroll leaves
		// the strip at the first song, so it must run after the first one.
		mScroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScroll.fullScroll(ScrollView.FOCUS_RIGHT);
			}
		}, 100);

		mScroll.postDelayed(new Runnable() {

			@Override
			public void run() {
				mScroll.fullScroll(ScrollView.FOCUS_LEFT);
			}
		}, 1000);
	}

	public void displayInterstitial(){
	    if (interstitial.isLoaded()) {
	    	Log.i("Big Ad loaded", "");
	        interstitial.show();
	    } else {
	    	Log.i("Big Ad not loaded", "");
	    }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 

	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_listen_menu, menu);
		return true;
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
		// This only sets the static flag. The banner is hidden on the next onResume.
		Constants.IS_PRO_VERSION = true;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == Constants.REQUEST_LISTEN_CODE){
				pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
				int playedSongCount = pref.getInt(Constants.LASTPLAYED_SONG_ID,Constants.SONG_DEFAULT_ID);
				if(resultCode == RESULT_OK){
					// Song ids are 1-based, so id 1 maps to title index 0. The stored default of 1
					// keeps the index from going below 0.
					String songTitle = Player.SONG_TITLES[playedSongCount - 1 ];
					Log.i("chrmsnew", songTitle + playedSongCount);
					Bundle bundle = new Bundle();
					bundle.putString("Finished_song",songTitle);
					if(firebaseAnalytics != null)
					firebaseAnalytics.logEvent("Finished_song",bundle);
				}

				if(Constants.IS_PRO_VERSION){
					if (resultCode != RESULT_CANCELED){
						// After the last song, start again from the first one
						playedSongCount = playedSongCount != IDS.length ? playedSongCount: 0;
						Intent intent = new Intent(thisActivity, Player.class);

						intent.putExtra(Constants.SONG_ID, playedSongCount + 1);
						// The same request code as the button launch, so each auto-started song
						// comes back here and the playlist keeps going until the player returns
						// RESULT_CANCELED.
						startActivityForResult(intent, Constants.REQUEST_LISTEN_CODE);
		           	  }
				}else{
					// Reached only when not pro, so interstitial was created in onCreate.
					displayInterstitial();
					// A new interstitial is requested after this one is used, so the next return
					// can show one.
					interstitial.loadAd(adRequest);
				}
		}
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

			pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		int playedCount = pref.getInt(Constants.PLAYED_COUNT, 0);
		boolean alreadyRated = pref.getBoolean(Constants.ALERADY_RATED, false);
		boolean sharedPressed = pref.getBoolean(Constants.ALERADY_SHARED_PRESSED,false);

		Log.i("chrms", playedCount + " " + alreadyRated + "is opened " + mIsDialogOpened);
		// This keeps a rate dialog that is already on screen from being opened a second time when
		// the activity starts again.
		if(!mIsDialogOpened){
			// The rate prompt appears only when the play count is a nonzero multiple of 5, such as
			// 5 or 10, and the app is not yet rated. A count of 0 never prompts.
			if(playedCount != 0 && playedCount % Constants.SHOW_RATE_DIALOG == 0 && !alreadyRated){
				showRateDialog(getString(R.string.rate_text), true);
				mIsDialogOpened = true;
			}
			else if(playedCount != 0 && playedCount % Constants.SHOW_RATE_DIALOG == 0 && alreadyRated && !sharedPressed){
				showRateDialog(getString(R.string.share_text), false);
				mIsDialogOpened = true;
			}
		}
			
	}


	
	private void ShowBuySongDialog(int id){
		// One dialog instance is reused, and its arguments are replaced on each call.
		if(mBuySongDialog == null){
			mBuySongDialog = new BuySongDialog();
		}
		try{
			mBuySongDialog.setCancelable(false);
			Bundle bundle = new Bundle();
			bundle.putInt("songID", id);
			mBuySongDialog.setArguments(bundle);
			mBuySongDialog.show(getFragmentManager(), "watchVideoDialog");
		}
		catch (IllegalStateException ignored){

		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(adView != null)
			adView.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null)
			adView.resume();

		
				if(Constants.IS_PRO_VERSION){
					if(adView != null)
						adView.setVisibility(View.INVISIBLE);
				}
		pref = getSharedPreferences(PREF_NAME_SETTINGS, MODE_PRIVATE);
		Constants.IS_SELLING_NEW = pref.getBoolean("com.dralavia.christmassongs.ispreselling",false);
		Constants.IS_TWELVE_DAYS_BOUGHT = pref.getBoolean("com.dralavia.christmassongs.pref.twelve_days",false);
		Constants.IS_CHRISTMAS_TREE_BOUGHT = pref.getBoolean("com.dralavia.christmassongs.pref.christmas_tree",false);
		Constants.IS_SILENT_NIGHT_BOUGHT = pref.getBoolean("com.dralavia.christmassongs.pref.silent_night",false);

		Log.i("chrms", "Christmas tree bought : " + Constants.IS_CHRISTMAS_TREE_BOUGHT);
		Log.i("chrms", "Christmas tree bought pref : " +pref.getBoolean("com.dralavia.christmassongs.pref.christmas_tree",false));

		// Songs 9 and 11 show their real covers unless they are being sold and not bought. Song 10
		// shows its cover only once bought.
		if(!Constants.IS_SELLING_NEW || Constants.IS_TWELVE_DAYS_BOUGHT) {
			Log.i("chrms", "TWELVE STATE IS OLD: " + !Constants.IS_SELLING_NEW);
			Log.i("chrms", "TWELVE STATE IS BOUGHT : " + Constants.IS_TWELVE_DAYS_BOUGHT);

			((ImageButton) findViewById(R.id.songImage9)).setImageResource(R.drawable.twelve_days_cover);
		}
		if(!Constants.IS_SELLING_NEW || Constants.IS_SILENT_NIGHT_BOUGHT){
			((ImageButton)findViewById(R.id.songImage11)).setImageResource(R.drawable.silent_night_cover);
		}
		if(Constants.IS_CHRISTMAS_TREE_BOUGHT){
			((ImageButton)findViewById(R.id.songImage10)).setImageResource(R.drawable.christmas_tree_cover);
		}
	}
	
	private class SongsActionListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Compares the clicked view to each button to find its index. The index is the song
			// position.
			for(int i = 0; i < songButtons.length; i++){
				if(songButtons[i].equals(v)){
						
						
						
							Log.i("chrms", "song "+songButtons[i]+" "+i);
							Log.i("chrms", "is selling_new listen menu  "+ Constants.IS_SELLING_NEW);
							Bundle bundle = new Bundle();
							bundle.putString("Listened_song", Player.SONG_TITLES[i]);
							if(firebaseAnalytics != null)
							firebaseAnalytics.logEvent("Listening",bundle);
							

							Intent intent = new Intent(thisActivity, Player.class);

							intent.putExtra(Constants.SONG_ID, i + 1);
							startActivityForResult(intent, Constants.REQUEST_LISTEN_CODE);
					
				}
			}
		}
		
		
		
	}


	@Override
	public void updateSongs() {
		Log.i("chrms", "ON UPDATE SONGS : "+Constants.IS_CHRISTMAS_TREE_BOUGHT);
		pref = getSharedPreferences(PREF_NAME_SETTINGS, MODE_PRIVATE);
		if(Constants.IS_TWELVE_DAYS_BOUGHT)
			((ImageButton)findViewById(R.id.songImage9)).setImageResource(R.drawable.twelve_days_cover);
		if(Constants.IS_SILENT_NIGHT_BOUGHT){
			((ImageButton)findViewById(R.id.songImage11)).setImageResource(R.drawable.silent_night_cover);
		}
		if(Constants.IS_CHRISTMAS_TREE_BOUGHT){
			((ImageButton)findViewById(R.id.songImage10)).setImageResource(R.drawable.christmas_tree_cover);
		}
		
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adView != null)
			adView.destroy();
	}


}
