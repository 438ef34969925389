/*
 * Plays one song picked by the SONG_ID intent extra. SongReader supplies its audio resource,
 * lyrics and background slides. startMusic starts the player and a Timer whose PlayerTimerTask
 * ticks every 100 ms: it moves the seek bar, changes the background slide and posts the current
 * and next lyric lines to the UI thread. The UI thread and the timer thread share isPlaying,
 * mediaPlayer, timer and songThread. The ringtone dialog runs a fixed chain: on API 23+ the system
 * write-settings screen (onActivityResult), then runtime permissions (onRequestPermissionsResult),
 * then setAsDefaultRingtone or the contact picker (PICK_CONTACT). The "Sounds" preferences hold
 * the last song id, the play count and the volume position, and the play count with the
 * remote-config rate decides when the upgrade dialog appears.
 */
package com.dralavia.christmassongs;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dralavia.christmassongs.billing.BuyCoinsDialog;
import com.dralavia.christmassongs.model.SongMetaData;
import com.dralavia.christmassongs.util.Constants;
import com.dralavia.christmassongs.housing_ad.SizeUtil;
import com.dralavia.christmassongs.util.SongReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * upgradeToPro and updateSongs are the UpdateActivityInterface callbacks; the two MediaPlayer
 * listener interfaces let this activity receive the prepare and completion events of its own
 * player.
 */
public class Player extends AppCompatActivity implements OnPreparedListener, OnCompletionListener, UpdateActivityInterface 
{
	
	private static final long MEDIA_PANEL_SHOWING_TIME = 5000;
	private static final String[] SHARE_URLS = new String[] {
		"http://media.example/christmassongs/covers/go_tell_cover.jpg",
		"http://media.example/christmassongs/covers/jingle_cover.jpg",
		"http://media.example/christmassongs/covers/deck_halls_cover.jpg",
		"http://media.example/christmassongs/covers/i_heard_the_bells_cover.jpg",
		"http://media.example/christmassongs/covers/holy_cover.jpg",
		"http://media.example/christmassongs/covers/we_wish_cover.jpg",
		"http://media.example/christmassongs/covers/silent_night_cover.jpg",
		"http://media.example/christmassongs/covers/three_kings_cover.jpg",
		"http://media.example/christmassongs/covers/the_first_noel_cover.jpg",
		"http://media.example/christmassongs/covers/twelve_days_cover.jpg",
	};
	
	/**
	 * Reassigned from getSharedPreferences in several methods, always with PREF_NAME and private
	 * mode, so every assignment refers to the same store.
	 */
	public SharedPreferences pref;
	/**
	 * Request code for the contact picker, matched in onActivityResult; it must differ from the
	 * four permission request codes below because the same switch also handles them.
	 */
	public static final int PICK_CONTACT = 1;
	/**
	 * Indexed with songId - 1, so song ids start at 1; an id of 0 or above 17 makes the lookup
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static final String[] SONG_TITLES = {
		"Go Tell It on the Mountain", "Jingle Bells", "Deck the Halls",
		"I Heard the Bells on Christmas Day", "O Holy Night",
		"We Wish You a Merry Christmas", "We Three Kings",
		"The First Noel", "Twelve Days of Christmas",
		"O Christmas tree", "Silent Night", "Auld Lang Syne", "It Came Upon a Midnight Clear", "Angels We Have Heard On High", "Away in a Manger", "Christmas Presence", "Joy to the world"
	};

	/**
	 * Loaded once in onCreate; it supplies the audio resource id, the lyrics, the slides and the
	 * file names used when the song is copied out as a ringtone.
	 */
	private SongMetaData data;

	/**
	 * Holds the most recently built ringtone dialog; the success paths of setAsDefaultRingtone and
	 * the contact assignment dismiss it through this field.
	 */
	private Dialog dialog;

	private Button mPlayPauseButton, btnSetToContact, mSetRingtonButton,
			btnSetAsDefaultRignton;
	private int songId;

	//Time Relted Stuff

	private Timer timer;
	private static final String PREF_NAME = "Sounds";
	/**
	 * Last playback position in milliseconds, written by updateTime.
	 */
	private int current = 0;
	/**
	 * App-side play flag. The timer task only updates views while it is true, and the toggles
	 * check it together with mediaPlayer.isPlaying(), so they act only when both agree.
	 */
	private boolean isPlaying = false;
	private SeekBar mSeekBarPlayer,mSeekBarVolume;
	private MediaPlayer mediaPlayer;
	/**
	 * Song length in milliseconds, set in startMusic; the seek bar uses it as its maximum, so seek
	 * bar progress values are milliseconds and can go straight into seekTo.
	 */
	private int duration = 0;
	private LinearLayout mainLayout,mMediaLayout;
	/**
	 * Mute toggle state for the speaker icon; dragging the volume bar does not change it.
	 */
	private boolean mDoesVolumePressed = false;

	private TextView mMediaTime;

	private ImageView mShareButton, mBuyProButton,mSoundOnOff;

	private int mode = 0;
	private long touchTimestamp;
	private boolean isMediaVisible = false;

	private TextView mLyricsCurrentTextView;

	private TextView mLyricsNextTextView;

	private Space mSpace;

	private AdView adView;
	/**
	 * Preference key for the saved volume seek-bar position, kept in the range 0 to 99.
	 */
	private static final String KEY_SOUND_POSITION = "com.dralavia.cristmassongs.sound.position";

	/**
	 * 123 and 124 are runtime-permission request codes, while 158 and 159 tag the return from the
	 * system write-settings screen; each pair separates the default-ringtone path from the contact
	 * path.
	 */
	private static final int REQUEST_PERMISSION_CODE_DEFAULT = 123;
	private static final int REQUEST_PERMISSION_CODE_TO_CONTACT = 124;
	public static final int WRITE_PERMISSION_DEFAULT = 158;
	public static final int WRITE_PERMISSION_TOCONTACT=159;

	/**
	 * Created on first use and kept, so later calls reuse the same fragment.
	 */
	private BuyCoinsDialog mBuyCoinsDialog;
	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Shared Firebase Remote Config instance; it supplies the upgrade-dialog rate read in
	 * changeShowDialogRate.
	 */
	private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

	// Progress and lyrics update step, same as the timer task but without slide changes
	private Runnable onEachIteration = new Runnable()
	{
		@Override
		public void run()
		{
			if (isPlaying)
			{
				if (mSeekBarPlayer != null && mediaPlayer != null)
				{
					mSeekBarPlayer.setProgress(mediaPlayer.getCurrentPosition());
				}
				if (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					updateTime();
				}
				if (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					int currentPosition = mediaPlayer.getCurrentPosition();
					// A null result means no lyric line covers this position, so the music-symbols
					// placeholder is shown instead.
					final String currentText = data.getLyrics().getTextForTime(currentPosition);
					final String nextText = data.getLyrics().getTextForNextTime(currentPosition);
					if (currentText != null) {
						// The views are changed through post because this runnable's checks may
						// run off the UI thread, and view text must be set on it.
						mLyricsCurrentTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsCurrentTextView.setText(currentText);
							}
						});
					} else {
						mLyricsCurrentTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsCurrentTextView.setText(Constants.MUSIC_SYMBOLS);
							}
						});
					}

					if (nextText != null) {
						mLyricsNextTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsNextTextView.setText(nextText);
							}
						});
					} else {
						mLyricsNextTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsNextTextView.setText(Constants.MUSIC_SYMBOLS);
							}
						});
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView so the first layout pass already uses
		// the full screen size.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_player1);

		WindowManager wm = getWindowManager();
		
		firebaseAnalytics=FirebaseAnalytics.getInstance(this.getApplicationContext());
		// Must run before adjust() and showCustomDialog(), because both size their views through
		// SizeUtil.
		SizeUtil.initScreenSize(wm);
		//Keep the screen on while listening
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Falls back to Constants.SONG_DEFAULT_ID when the launching intent carries no id.
		songId = getIntent().getIntExtra(Constants.SONG_ID, Constants.SONG_DEFAULT_ID);
		pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// This editor is kept and used again near the end of onCreate to store the incremented
		// play count.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(Constants.LASTPLAYED_SONG_ID, songId);
		editor.commit();
		// fetch(0) uses a cache expiry of zero seconds, so each opening of the screen asks for
		// fresh values.
		remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
		.setDeveloperModeEnabled(true).build());
		HashMap<String,Object> defaults=new HashMap<>();
		// Used until a fetch succeeds and is activated.
		defaults.put("show_offer_dialog_rate",Constants.SHOW_OFFER_DIALOG_RATE);
		remoteConfig.setDefaults(defaults);
		// On success the fetched values are activated and the dialog-rate check runs again with
		// them; the check at the end of onCreate may already have used the default.
		remoteConfig.fetch(0).addOnSuccessListener(this, new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				remoteConfig.activateFetched();
				changeShowDialogRate();
			}
		});


		mShareButton = findViewById(R.id.share_button);
		mBuyProButton = findViewById(R.id.buy_pro);
		mShareButton.setEnabled(true);

		mShareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sharing pauses playback first and switches the button to the play icon so both
				// flags and the icon stay in step.
				if (isPlaying && mediaPlayer != null && mediaPlayer.isPlaying())
				{
					isPlaying = false;

					mediaPlayer.pause();
					mPlayPauseButton
							.setBackgroundResource(R.drawable.play);
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(
						Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=com.dralavia.christmassongs");
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent,
						"Choose App to Share the game"));

			}

		});

		mBuyProButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				showUpgradeToProDialog();
			}

		});

		// Must come before MediaPlayer.create, because the audio resource id comes from the song
		// data.
		data = SongReader.readSong(this, songId);

		mediaPlayer = MediaPlayer.create(this, data.getSongAudioId(this));

		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);

		mLyricsCurrentTextView = findViewById(R.id.lyricsCurrentTextView);
		mLyricsNextTextView = findViewById(R.id.lyricsNextTextView);
		mSpace = findViewById(R.id.space);

		mSeekBarPlayer = findViewById(R.id.seekbar);
		mSeekBarVolume= findViewById(R.id.seekBarVolume); 
		mMediaTime = findViewById(R.id.mediaTime);
		mPlayPauseButton = findViewById(R.id.playButton);
		mSetRingtonButton = findViewById(R.id.setrington);
		mainLayout=findViewById(R.id.mainLayout);
		// A tap on the main area only reaches touchMade, which just logs.
		mainLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				touchMade();
				

			}

		});
		// The slide name is resolved as a drawable of this package by getIdentifier, which returns
		// 0 when no drawable has that name.
		mainLayout.setBackgroundResource(getResources().getIdentifier(data.getSlides().getCurrentSlideName(), "drawable",getPackageName()));
		mMediaLayout=findViewById(R.id.mediaLayout);
		mSoundOnOff=findViewById(R.id.soundOnOff);
		adView = findViewById(R.id.adView);

		// Ads load only in the free version; a null request from GDPRManager leaves the ad view
		// empty.
		if (!Constants.IS_PRO_VERSION) {
			new GDPRManager(this).initialize();
			AdRequest adRequest = GDPRManager.getAdRequest(this);
			if (adRequest != null) {
				adView.loadAd(adRequest);
			}
		}

		mSeekBarPlayer
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						// Only user drags seek. The timer's own setProgress calls arrive with
						// fromUser false, so they never feed back into seekTo.
						if (fromUser)
						{
							if (mediaPlayer != null)
							{
								mediaPlayer.seekTo(progress);
								touchMade();
								updateTime();
							}
						}
					}
				});
	
		
	  
	  // Set before the listener is attached, so it neither saves nor changes the volume; onResume
	  // later restores the saved position.
	  mSeekBarVolume.setProgress(100);
	  
	  mSeekBarVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
	  {

	   @Override
	   public void onStopTrackingTouch(SeekBar seekBar)
	   {
	   }

	   @Override
	   public void onStartTrackingTouch(SeekBar seekBar)
	   {
	   }

	   @Override
	   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	   {       
		 
		   // 100 is clamped to 99 because setVolumeLevel takes log(100 - progress), and log(0) is
		   // negative infinity.
		   if(progress==100)
		   {
			   progress=progress - 1;
		   }
		  setVolumeLevel(progress);
	    // The clamped position is saved, so the stored value stays in 0 to 99.
	    pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_SOUND_POSITION, progress);
		editor.commit();
		Log.i("BTR_SOUND", "SOUNDIS"+progress);
		// The speaker icon shows off only at exactly 0; any other position shows on.
		if(progress==0)
	    {
	    	mSoundOnOff.setBackgroundResource(R.drawable.sound_off);
	    }
	    else
	    {
	    	
	    	mSoundOnOff.setBackgroundResource(R.drawable.sound_on);
	    }
	  }
	  });
	  
	  
	  // The toggle changes the volume only through the seek bar: setProgress(0) or setProgress(99)
	  // fires the listener above, which applies and saves the level.
	  mSoundOnOff.setOnClickListener(new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if(!mDoesVolumePressed)
			{
		    	mSoundOnOff.setBackgroundResource(R.drawable.sound_off);
		    	mDoesVolumePressed=true;
		    	mSeekBarVolume.setProgress(0);
				} 
		    else 
		    {
		    	mSoundOnOff.setBackgroundResource(R.drawable.sound_on);
		    	mDoesVolumePressed=false;
		    	mSeekBarVolume.setProgress(99);
			}
			
		}
	});
		// Play and pause each require isPlaying and the player's own state to agree; if they
		// disagree the click changes nothing except the touch log.
		mPlayPauseButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				touchMade();
				if (isPlaying && mediaPlayer!=null && mediaPlayer.isPlaying())
				{
					isPlaying = false;

					mediaPlayer.pause();
					mPlayPauseButton
							.setBackgroundResource(R.drawable.play);
				}
				else if (!isPlaying && mediaPlayer!=null && !mediaPlayer.isPlaying())
				{
					
					isPlaying = true;

					mediaPlayer.start();
					mPlayPauseButton
							.setBackgroundResource(R.drawable.pause);
				}

			}

		});

		// Playback is paused before the dialog opens; the cancel, contact and default-ringtone
		// paths start it again.
		mSetRingtonButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (isPlaying && mediaPlayer!=null && mediaPlayer.isPlaying())
				{
					isPlaying = false;

					mediaPlayer.pause();
				}
				showCustomDialog();
			}
		});
		// Runs after every view above has been found, because it rewrites their layout parameters.
		adjust();
		pref = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		// Counts this opening; the editor from the start of onCreate writes to the same store,
		// since pref was reopened on the same file.
		editor.putInt("com.dralavia.christmassongs.playedcount",pref.getInt("com.dralavia.christmassongs.playedcount",0)+1);
		editor.commit();
		changeShowDialogRate();



	}

	/**
	 * Sizes the lyrics, space, media bar and ad as shares of screen height, and makes every button
	 * a square as tall as the media bar. buttonCount is how many button widths the media row holds: 5
	 * with the buy button, 4 without it.
	 */
	void adjust()
	{
		int buttonCount=5;
		if (Constants.IS_PRO_VERSION) {
			mBuyProButton.setVisibility(View.GONE);
			buttonCount=4;
		}
		LayoutParams lyricsCurrentParams = (LayoutParams) mLyricsCurrentTextView.getLayoutParams();
		LayoutParams lyricsNextParams = (LayoutParams) mLyricsNextTextView.getLayoutParams();
		LayoutParams spaceParams = (LayoutParams)mSpace.getLayoutParams();
		LayoutParams mediaLayoutParams = (LayoutParams) mMediaLayout.getLayoutParams();
		LayoutParams adParams = (LayoutParams)adView.getLayoutParams();
		LayoutParams playParams = (LayoutParams)mPlayPauseButton.getLayoutParams();
		LayoutParams playBackSeekBarParams = (LayoutParams)mSeekBarPlayer.getLayoutParams();
		LayoutParams volumeParams = (LayoutParams)mSoundOnOff.getLayoutParams();
		LayoutParams volumeSeekBarParames = (LayoutParams)mSeekBarVolume.getLayoutParams();
		LayoutParams ringtoneParams = (LayoutParams)mSetRingtonButton.getLayoutParams();
		LayoutParams shareParams = (LayoutParams)mShareButton.getLayoutParams();
		LayoutParams buyParams = (LayoutParams)mBuyProButton.getLayoutParams();

		lyricsCurrentParams.height=SizeUtil.relativeH(10);
		lyricsNextParams.height=SizeUtil.relativeH(10);
		spaceParams.height=SizeUtil.relativeH(55);
		mediaLayoutParams.height=SizeUtil.relativeH(15);
		adParams.height=SizeUtil.relativeH(13);
		// Every button becomes a square whose side equals the media bar height.
		buyParams.width=buyParams.height=shareParams.width=shareParams.height=ringtoneParams.width=ringtoneParams.height=volumeParams.width=volumeParams.height=playParams.width=playParams.height=mediaLayoutParams.height;


		// The margin is a third of a button side and separates the share and buy buttons.
		int margin=shareParams.width/3;
		Log.i("chrms_wxh.btn",SizeUtil.screenW()+" "+getSoftbuttonsbarHeight());
		// The seek bars share what is left after the side navigation bar and the buttons. Example:
		// if the screen is 1920 wide with no bar and each button is 162, five buttons take 810 and
		// 1110 remains. The margin is then 54, so the playback bar gets 70% of 1110 = 777, minus
		// 108, minus 9 = 660, and the volume bar gets 30% = 333.
		float remainingWidth = (SizeUtil.screenW()-getSoftbuttonsbarHeight())- playParams.width*buttonCount;

		playBackSeekBarParams.width = SizeUtil.setDimentionsInPercents(remainingWidth, 70)-margin*2;
		playBackSeekBarParams.width=playBackSeekBarParams.width-margin/6;
		volumeSeekBarParames.width = SizeUtil.setDimentionsInPercents(remainingWidth, 30);
		shareParams.setMargins(margin, 0, 0, 0);
		buyParams.setMargins(margin, 0, margin/6, 0);


	}
	/**
	 * Reads the remote rate and the stored play count. The first play sets the ispreselling flag.
	 * In the free version the upgrade dialog then shows on every play count that is a multiple of
	 * the rate: with a rate of 3 it shows on plays 3, 6 and 9. A rate of 0 makes the modulo throw
	 * ArithmeticException.
	 */
	private void changeShowDialogRate()
	{
		pref=getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		int showPerPlay = (int) remoteConfig.getLong("show_offer_dialog_rate");
		int playCount=pref.getInt("com.dralavia.christmassongs.playedcount",0);
		SharedPreferences.Editor editor=pref.edit();
		Log.i("chrms","is_new ="+pref.getBoolean("com.dralavia.christmassongs.isnewplayer",false)+"played count  "+playCount);
		if (playCount==1)
		{
			editor.putBoolean("com.dralavia.christmassongs.ispreselling",true);
			editor.commit();
			Log.i("chrms","is_new_set to false ="+pref.getBoolean("com.dralavia.christmassongs.isnewplayer",true));
		}
		Log.i("chrms",showPerPlay+"show rate play"+playCount);
		if (playCount!=0 && playCount%showPerPlay==0 && !Constants.IS_PRO_VERSION)
		{
			showUpgradeToProDialog();
		}
	}

	/**
	 * Returns how much wider the real display is than the usable area, which is the width of a
	 * navigation bar on the side. Example: 2220 real and 2076 usable gives 144. Below API 17, or
	 * when the widths match, it returns 0.
	 */
	private int getSoftbuttonsbarHeight() {
		// getRealMetrics is only available with API 17 and +
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int usableWidth = metrics.widthPixels;
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			int realWidth = metrics.widthPixels;
			if (realWidth > usableWidth)
				return realWidth - usableWidth;
			else
				return 0;
		}
		return 0;
	}
	  
	    /**
	     * Maps progress 0 to 99 onto a logarithmic gain of 1 - ln(100 - p) / ln(100): 0 gives 0.0,
	     * 90 gives 0.5 and 99 gives 1.0. Callers must keep p below 100.
	     */
	    private void setVolumeLevel(int progress) {
	        final float volume = (float) (1 - (Math.log(100 - progress) / Math.log(100)));
	        Log.i("chrmsvlm",volume+"    "+progress);
	        mediaPlayer.setVolume(volume, volume);
	    }

	/**
	 * Builds a fresh dialog on every call and stores it in the dialog field. Its buttons branch
	 * into the permission chain, the upgrade dialog or plain dismissal.
	 */
	protected void showCustomDialog()
	{

		dialog = new Dialog(this,android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);

		dialog.setContentView(R.layout.dialog);

		btnSetAsDefaultRignton = dialog
				.findViewById(R.id.btnok);
		Button btnCanel = dialog
				.findViewById(R.id.btncancel);
		btnSetToContact = dialog
				.findViewById(R.id.btnsettocontact);
		TextView mRingtoneDialogTextView = dialog
				.findViewById(R.id.dialogTitle);

		FrameLayout.LayoutParams dialogBackgroundParams = (FrameLayout.LayoutParams) ((RelativeLayout)
				dialog.findViewById(R.id.dialog_background)).getLayoutParams();
		RelativeLayout.LayoutParams defaultParams = (RelativeLayout.LayoutParams)
				btnSetAsDefaultRignton.getLayoutParams();
		RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams)
				btnCanel.getLayoutParams();
		RelativeLayout.LayoutParams contactParams = (RelativeLayout.LayoutParams)
				btnSetToContact.getLayoutParams();
		
		// Example sizing: a background 1248 wide gives margin 1248 / 3 / 50 = 8. Each button is
		// then 416 - 48 = 368 wide and a quarter of the background height tall, with a bottom
		// margin of a third of that height.
		dialogBackgroundParams.height = SizeUtil.relativeH(40);
		dialogBackgroundParams.width = SizeUtil.relativeW(65);
		
		int margin = dialogBackgroundParams.width / 3;
		margin = margin / 50;
		
		contactParams.width = closeParams.width =
			defaultParams.width = dialogBackgroundParams.width/3
			- margin*6;
		
		contactParams.height = closeParams.height =
			defaultParams.height = dialogBackgroundParams.height / 4;
		
		int bottomMargin = defaultParams.height / 3;
		
		defaultParams.setMargins(margin, 0, margin, bottomMargin);
		contactParams.setMargins(margin, 0, margin, bottomMargin);
		closeParams.setMargins(margin, 0, margin, bottomMargin);

		((TextView) dialog.findViewById(R.id.songname))
				.setText(SONG_TITLES[songId - 1]);
		// The event is named after the song title taken from SONG_TITLES.
		if (firebaseAnalytics != null)
		{
			firebaseAnalytics.logEvent(SONG_TITLES[songId - 1],null);
		}
		mRingtoneDialogTextView.setTypeface(Typeface.createFromAsset(
				getAssets(), "font.otf"));

		// In the free version the contact button keeps the pro artwork only while the isnewplayer
		// preference is true; when it is false or absent, the normal artwork is shown.
		if (!Constants.IS_PRO_VERSION)
		{
			btnSetToContact
					.setBackgroundResource(R.drawable.set_as_contact_pro);

			if(!pref.getBoolean("com.dralavia.christmassongs.isnewplayer",false))
			{
				btnSetToContact
						.setBackgroundResource(R.drawable.set_as_contact);
			}	
		}
		// Proceeds for pro users or when isnewplayer is false; otherwise it opens the upgrade
		// dialog. On API 23+ without write-settings access it opens the system screen, which
		// returns through onActivityResult with code 159. With that access it asks for the four
		// runtime permissions under code 124. Below API 23 it opens the contact picker directly.
		btnSetToContact.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				boolean isNewPlayer = pref.getBoolean("com.dralavia.christmassongs.isnewplayer",false);
				Log.i("chrms",isNewPlayer +" is new");
					if(Constants.IS_PRO_VERSION || !isNewPlayer)
					{
						if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
						{
							if(!Settings.System.canWrite(getApplicationContext()))
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, WRITE_PERMISSION_TOCONTACT);
							}
							else
							{
								Log.i("chrms","Already granted permission");
								if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
								{
									Player.this.requestPermissions(new String[]{READ_CONTACTS,WRITE_CONTACTS,WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE_TO_CONTACT);
								}
							}
						}
						else
						{
							Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
							startActivityForResult(pickContactIntent,
									PICK_CONTACT);
						}
					}
					else
					{
						Player.this.showUpgradeToProDialog();
					}

				Bundle b = new Bundle();
				b.putString("song_name_con",data.getSongsNames()[songId-1]);
				if(firebaseAnalytics!=null)
				firebaseAnalytics.logEvent("setContSong",b);
				// Playback restarts right after the click, whichever branch ran.
				if(!isPlaying && mediaPlayer!=null && !mediaPlayer.isPlaying())
				{
					isPlaying = true;
					mediaPlayer.start();
				}
			}
		});
		// Same chain as the contact button with codes 158 and 123. Below API 23 no runtime check
		// is needed, so the ringtone is set at once.
		btnSetAsDefaultRignton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
				{
					if(!Settings.System.canWrite(getApplicationContext()))
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, WRITE_PERMISSION_DEFAULT);
					}
					else
					{
						Log.i("chrms","Already granted permission");
						if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
						{
							Player.this.requestPermissions(new String[]{READ_CONTACTS,WRITE_CONTACTS,WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE_DEFAULT);
						}	
					}
				}
				else
				{
					setAsDefaultRingtone();
				}


			}
		});

		// Cancel only dismisses the dialog and resumes playback.
		btnCanel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
				if(!isPlaying && mediaPlayer!=null && !mediaPlayer.isPlaying())
				{
					isPlaying = true;
					mediaPlayer.start();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Logs the opening, makes the dialog non-cancelable and skips showing it if it is already
	 * added. An IllegalStateException from show, for example after the activity state was saved,
	 * is caught and the dialog is not shown.
	 */
	private void showUpgradeToProDialog()
	{
		if (firebaseAnalytics != null)
		{
			firebaseAnalytics.logEvent("ProOpenedFromSetCont",null);
		}
		if (mBuyCoinsDialog == null)
		{
			mBuyCoinsDialog = new BuyCoinsDialog();

		}
		try
		{
			mBuyCoinsDialog.setCancelable(false);
			if ( mBuyCoinsDialog.isAdded() ) 
				return;
			mBuyCoinsDialog.show(getFragmentManager(), "watchVideoDialog");

		}
		catch (IllegalStateException e){

		}
	}

	/**
	 * Copies the song to the app's external files directory as <name>.mp3 and registers that file
	 * in MediaStore as a ringtone. It then sets the new entry as the device default ringtone,
	 * dismisses the dialog and resumes playback. A copy failure is only printed, and the remaining
	 * steps still run.
	 */
	private void setAsDefaultRingtone()
	{
		Log.i("chrms","default pressed");

		Bundle b = new Bundle();
		b.putString("song_name",data.getSongsNames()[songId-1]);
		if(firebaseAnalytics!=null)
			firebaseAnalytics.logEvent("setDefRingtone",b);
		try {
			CopyAssets();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String filePath = Player.this
				.getExternalFilesDir(null).getAbsolutePath();
		Log.i("chrms",filePath);
		File ringtoneFile = new File(filePath, data.getSongsNames()[songId-1]
				+ ".mp3");
		ContentValues values = new ContentValues();
				
		values.put(MediaStore.MediaColumns.DATA,
				ringtoneFile.getAbsolutePath());
		// The title replaces underscores with spaces, so a file named silent_night would be titled
		// "silent night".
		values.put(MediaStore.MediaColumns.TITLE,
				data.getSongsNames()[songId-1].replace("_"," "));

		// Size and duration are fixed values written into the row, not values measured from the
		// copied file.
		values.put(MediaStore.MediaColumns.SIZE, 215454);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.DURATION, 230);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database
		Uri uri = MediaStore.Audio.Media
				.getContentUriForPath(ringtoneFile.getAbsolutePath());
		// Rows with the same title are removed first, so setting the same song again does not pile
		// up duplicate media entries.
		getContentResolver().delete(
				uri,
				MediaStore.MediaColumns.TITLE
						+ " =?",
				new String[]{data.getSongsNames()[songId-1].replace("_"," ")});
		final Uri newUri = Player.this
				.getContentResolver()
				.insert(uri, values);
		RingtoneManager.setActualDefaultRingtoneUri(
				getApplicationContext(),
				RingtoneManager.TYPE_RINGTONE, newUri);
		dialog.dismiss();
		Toast.makeText(getApplicationContext(),
				"Ringtone changed!", Toast.LENGTH_SHORT).show();
		if(!isPlaying && mediaPlayer!=null && !mediaPlayer.isPlaying())
		{
			isPlaying = true;
			mediaPlayer.start();
		}
	}

	/**
	 * Both codes require exactly four results, all granted. An interrupted request returns empty
	 * arrays and so falls to the refusal toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.i("chrms","onRequestPermission");
		switch (requestCode) {
			case REQUEST_PERMISSION_CODE_DEFAULT:
				// Runtime permissions granted for the default-ringtone path, so the ringtone is
				// set now.
				if (grantResults.length==4 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[2] == PackageManager.PERMISSION_GRANTED
								&& grantResults[3] == PackageManager.PERMISSION_GRANTED)) {
					setAsDefaultRingtone();
				} else {
					Toast.makeText(getApplicationContext(),"You need to grant permission to use this functionality ff ",Toast.LENGTH_LONG).show();
				}
				break;
			case REQUEST_PERMISSION_CODE_TO_CONTACT:
				if (grantResults.length==4 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[2] == PackageManager.PERMISSION_GRANTED
								&& grantResults[3] == PackageManager.PERMISSION_GRANTED)) {
					// Runtime permissions granted for the contact path, so the contact picker
					// opens with PICK_CONTACT.
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
				} else {
					Toast.makeText(getApplicationContext(),"You need to grant permission to use this functionality ff ",Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {


			// Back from the write-settings screen. The result code is only logged, and canWrite is
			// checked again to decide whether to go on to the runtime permission request.
			case WRITE_PERMISSION_TOCONTACT:
				Log.i("chrms","requesting permission "+resultCode);
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
				{
					if(Settings.System.canWrite(this))
					{
						Log.i("chrms","requesting permission for contact write");
						requestPermissions(new String[]{READ_CONTACTS,WRITE_CONTACTS,WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE_TO_CONTACT);
					}
					else
					{
						Toast.makeText(getApplicationContext(),"Please, press allow permission to use this functionality.",Toast.LENGTH_LONG).show();
					}
				}
			break;
			case WRITE_PERMISSION_DEFAULT:Log.i("chrms","requesting permission "+resultCode);
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
				{
					if(Settings.System.canWrite(this))
					{
						Log.i("chrms","requesting permission");
						requestPermissions(new String[]{READ_CONTACTS,WRITE_CONTACTS,WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE_DEFAULT);
					}
					else
					{
						Toast.makeText(getApplicationContext(),"Please, press allow permission to use this functionality.",Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Reads the chosen contact's id and, when HAS_PHONE_NUMBER is "1", its first phone
			// number from the data1 column; with no number, phoneNo stays null. It then copies the
			// song out and removes earlier media rows for the same path. Finally it looks up the
			// contact again by that number, inserts a ringtone media row and writes its URI into
			// the contact's CUSTOM_RINGTONE.
			case PICK_CONTACT:
				String phoneNo = null;

				if (resultCode == Activity.RESULT_OK)
				{
					Uri contactData = data.getData();
					Cursor c = managedQuery(contactData, null, null, null, null);
					if (c.moveToFirst())
					{
						String id = c.getString(c
								.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

						String hasPhone = c
								.getString(c
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

						if (hasPhone
								.equalsIgnoreCase("1"))
						{
							Cursor phones = getContentResolver()
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID
													+ " = ?",
											new String[]{id},
											null);
							phones.moveToFirst();
							phoneNo = phones
									.getString(phones
											.getColumnIndex("data1"));
							phones.close();
							System.out.println("number is:"
									+ phoneNo);
						}
					}
		
	            	ContentValues values = new ContentValues(); 
				    ContentResolver contentResolver = getContentResolver();
				    try {
						CopyAssets();
					} catch (IOException e) {
						e.printStackTrace();
					}
				    	    	
	            	Log.i("chrms", "file path"+Player.this.getExternalFilesDir(null).getAbsolutePath());
	            	File ringtoneFile = new File(Player.this.getExternalFilesDir(null).getAbsolutePath(), this.data.getSongsNames()[songId-1] +".mp3");
	            	
            		if (ringtoneFile.exists()) {
            			
            			// remove any previous media entry for this file
            			contentResolver.delete(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()),
            		    MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
            			
	            		// The contact is found again by phone number through PhoneLookup, which
	            		// yields its id and lookup key for building the lookup URI.
	            		Uri URIphonetoassignto = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, phoneNo);
	        			String[] projections = new String[] {BaseColumns._ID,PhoneLookup.LOOKUP_KEY};
	        			Cursor cursor = this.getContentResolver().query(URIphonetoassignto,projections,null,null,null);
	        			if(cursor != null && cursor.moveToFirst()){
	        			cursor.moveToFirst();
	        			long contactId = cursor.getLong(0);
	        			String contactKey = cursor.getString(1);
	        			
	        			Log.i("chrms", contactId+" contact id lookup key "+contactKey);
	        			Uri uri = ContactsContract.Contacts.getLookupUri(contactId, contactKey);
	        			
	        			values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
	        	        values.put(MediaStore.MediaColumns.TITLE, this.data.getSongsNames()[songId-1].replace("_"," "));
	        	        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	        	        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	        			final Uri newUri = contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), values);
	        			// When the media insert returns null, no ringtone is assigned and no
	        			// message is shown; the cursor is still closed below.
	        			if (newUri == null)
	        			{

	        			} else 
	        			{
	        				String stringUri = newUri.toString();
	        				// The same ContentValues object, now also holding the media columns,
	        				// receives the ringtone URI and is sent as the contact update.
	        				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, stringUri);
	        				Log.e("Uri String for " + ContactsContract.Contacts.CONTENT_URI, stringUri);
	        			    contentResolver.update(uri, values, null, null);

	        				Toast.makeText(this, "Ringtone assigned to: " + phoneNo, Toast.LENGTH_LONG).show();
	        				this.dialog.dismiss();
	        			}
	        			cursor.close();
            		}else
            		{
            			// Reached when the lookup cursor is null or has no rows, so no ringtone is
            			// assigned.
            			if (cursor != null)
            				cursor.close();
            			Log.i("chrms","Cursore is null");
            		}
            		}
            		else
            			Toast.makeText(getApplicationContext(), "File does not exist",Toast.LENGTH_LONG).show();

				}
				break;
			// Any other request code only resumes playback; the permission and picker cases above
			// leave playback as it is.
			default:
				if (!isPlaying && mediaPlayer != null && !mediaPlayer.isPlaying())
				{
					isPlaying = true;
					mediaPlayer.start();
				}
				break;
		}
	}

	/**
	 * Copies the song's raw audio resource in 1 KB chunks to <external files dir>/<name>.mp3,
	 * overwriting any earlier copy. The loop ends when read returns -1 at the end of the stream.
	 */
	private void CopyAssets() throws IOException {
		InputStream in;
		OutputStream out;		

		in = getResources().openRawResource(data.getSongAudioId(this));
		String destinationFilePath=Player.this
					.getExternalFilesDir(null).getAbsolutePath()+"/"+data.getSongsNames()[songId-1]
						+ ".mp3";
		Log.i("filedir",destinationFilePath);
		out = new FileOutputStream(destinationFilePath);
		
		// Copy the raw song resource to the external file
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) > 0)
		{
		  out.write(buffer, 0, read);
		}
		out.flush();
		out.close();
		in.close();
	}

	/**
	 * Reports whether checkCallingOrSelfPermission returns granted for WRITE_SETTINGS.
	 */
	private boolean checkWriteSettingsPermissions()
	{
		int res = this.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS);
		Log.i("chrms",res+"");
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	

	/**
	 * Called on play-button clicks, user seeks and taps on the main layout, and only writes a log
	 * line.
	 */
	public void touchMade()
	{
		
		Log.i("touched", "touched");

	}
	
	/**
	 * Stores the current position and splits the duration and position into hours, minutes and
	 * seconds; for example, 125000 ms gives 0 h, 2 min and 5 s.
	 */
	private void updateTime()
	{
		current = mediaPlayer.getCurrentPosition();
		int dsec = (duration / 1000) % 60;
		int dmin = (duration / (1000 * 60)) % 60;
		int dhour = (duration / (1000 * 60 * 60)) % 24;
		int sec = (current / 1000) % 60;
		int min = (current / (1000 * 60)) % 60;
		int hour = (current / (1000 * 60 * 60)) % 24;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts playback through startMusic, which does nothing if the player is already playing.
	 */
	@Override
	public void onPrepared(MediaPlayer arg0)
	{
		startMusic();
	}

	/**
	 * The timer is assigned even when the player is already playing and nothing is scheduled; a
	 * non-null timer stops onResume from calling this method again. The task runs at once and then
	 * every 100 ms.
	 */
	private void startMusic()
	{
		this.timer = new Timer();
		TimerTask doThis = new PlayerTimerTask();
		if(mediaPlayer!=null && !mediaPlayer.isPlaying())
		{
		mediaPlayer.start();
		isPlaying = true;
		timer.scheduleAtFixedRate(doThis, 0, 100);
		duration = mediaPlayer.getDuration();
		mSeekBarPlayer.setMax(duration);
		}
	}

	/**
	 * Playback pauses but the timer keeps running; its ticks do nothing while isPlaying is false.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(mediaPlayer!=null && mediaPlayer.isPlaying())
		{
		mediaPlayer.pause();
		isPlaying = false;
		}
		if (adView != null) {
			adView.pause();
		}
		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// isPlaying is cleared first so a tick already running skips its updates.
		isPlaying = false;
		if(mediaPlayer!=null && mediaPlayer.isPlaying())
		{
		mediaPlayer.stop();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
			// Interrupts the timer thread that the task recorded in songThread.
			songThread.interrupt();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

		
		// Only with no timer, on the first resume or after onStop cleared it, is playback started
		// again and the icon set to pause.
		if (this.timer == null)
		{
			startMusic();
			mPlayPauseButton.setBackgroundResource(R.drawable.pause);
		}
		
		pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Restores the saved volume, defaulting to 99. After setProgress, the level is applied
		// from position - 1, so a saved 99 plays at 1 - ln 2 / ln 100 ≈ 0.85, and 0 plays silent.
		int position = pref.getInt(KEY_SOUND_POSITION, 99);
		mSeekBarVolume.setProgress(position);
		if(position!=0)
		{
			setVolumeLevel(position-1);
		}
		else
		{
			setVolumeLevel(0);
		}
		
		if (Constants.IS_PRO_VERSION)
		{
			if (this.adView != null) {
				this.adView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The thread that last ran the timer task, captured so onStop and onCompletion can interrupt
	 * it.
	 */
	private Thread songThread;
	
	/**
	 * Runs on the Timer's background thread. Seek-bar and player reads happen here directly, while
	 * background and lyric changes are posted to the UI thread.
	 */
	private class PlayerTimerTask extends TimerTask
	{
		Animation zoomAnimation;

		@Override
		public void run()
		{
			songThread = Thread.currentThread();
			if (isPlaying)
			{

				// -----------------------//
				// Progress Bar - Upadate
				// -----------------------//
				if (mSeekBarPlayer != null && mediaPlayer!=null)
				{

					mSeekBarPlayer
							.setProgress(mediaPlayer.getCurrentPosition());
				}

				if(mediaPlayer!=null)
				{
				if (mediaPlayer.isPlaying())
				{
					updateTime();
				}
				}
				
				if(mediaPlayer!=null)
				{
				if (mediaPlayer.isPlaying())
				{
					int currentPosition = mediaPlayer.getCurrentPosition();

					// When the slides report a change for this position, the background is reset
					// on the UI thread from the current slide name.
					if (data.getSlides().needSlideChange(currentPosition)) {
						mainLayout.post(new Runnable() {
							@Override
							public void run() {
								mainLayout.setBackgroundResource(getResources().getIdentifier(data.getSlides().getCurrentSlideName(), "drawable",getPackageName()));
							}
						});
					}
					
					// ----------------------------------------------//
					// LYRICS - Update In Current Line (No Selection)
					// ----------------------------------------------//
					final String currentText = data.getLyrics().getTextForTime(currentPosition);
					final String nextText = data.getLyrics().getTextForNextTime(currentPosition);
					if (currentText != null) {
						mLyricsCurrentTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsCurrentTextView.setText(currentText);
							}
						});
					} else {
						mLyricsCurrentTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsCurrentTextView.setText(Constants.MUSIC_SYMBOLS);
							}
						});
					}

					if (nextText != null) {
						mLyricsNextTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsNextTextView.setText(nextText);
							}
						});
					} else {
						mLyricsNextTextView.post(new Runnable() {
							@Override
							public void run() {
								mLyricsNextTextView.setText(Constants.MUSIC_SYMBOLS);
							}
						});
					}
					
					

				}
				}
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer arg0)
	{
		// Only a run with an active timer finishes the screen, with RESULT_OK. A back press finishes
		// with RESULT_CANCELED.
		if(timer!=null)
		{

			// Cancelling and clearing the timer stops further ticks before the activity finishes.
			timer.cancel();
			timer = null;
			songThread.interrupt();

			setResult(RESULT_OK, null);
			finish();
		}

		// The ad view is destroyed on every completion, even one without an active timer.
		if (this.adView != null) {
			this.adView.destroy();
		}

	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// The player is released and cleared, so the null checks in the handlers skip it
		// afterwards.
		super.onDestroy();
		if(mediaPlayer!=null)
		{
			mediaPlayer.release();
			mediaPlayer = null;	
		}


	}

	/**
	 * Sets the global pro flag. adjust() then hides the buy button and recomputes the seek-bar
	 * widths for four buttons, the contact button gets its normal artwork and the ad is hidden.
	 */
	@Override
	public void upgradeToPro() {
		Constants.IS_PRO_VERSION = true;
		adjust();
		if (this.btnSetToContact != null)
			this.btnSetToContact.setBackgroundResource(R.drawable.buttons_set_to_contact);
		if (this.adView != null) {
			this.adView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void updateSongs() {
		// do nothing

	}
}
