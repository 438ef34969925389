/*
 * Gathers shared-preference keys, request and notification codes, display strings and analytics
 * event names as static constants, plus mutable static flags for pro status and three purchasable
 * songs that live as process-wide state.
 */
package com.dralavia.christmassongs.util;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class Constants {


	//this key is used in shared preferences
	public static final String SONG_ID = "com.dralavia.christmassongs.song_id";
	/**
	 * Key string rather than a value; other keys below follow the same package-prefixed form.
	 */
	public static final String IS_FROM_NOTIFICATION = "com.dralavia.christmassongs.isfromnotification";


	public static final String DB_GAME_NAME = "christmassongs";
	public static final String FIRST_ADD_URL = "http://www.apps-host.example/android_connect/christmassongs.php";
	public static final String LASTPLAYED_SONG_ID = "com.dralavia.christmassongs.lastSongId";
	public static final String UPGRADE_TO_PRO = "com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO";
	public static final String IS_SELLING_SONGS_NEW = "com.dralavia.christmassongs.ispreselling";
	/**
	 * Instance field, so it is set only when a Constants object is created, unlike every other
	 * member here, which is static.
	 */
	private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();


	/**
	 * Not final: these start false on class load and hold whatever is assigned at runtime until
	 * the process ends.
	 */
	public static boolean IS_TWELVE_DAYS_BOUGHT = false;
	public static boolean IS_SILENT_NIGHT_BOUGHT =false;
	public static boolean IS_CHRISTMAS_TREE_BOUGHT = false;

	public static final int REQUEST_LISTEN_CODE = 123;


	public static final int NOTIFICATION_ID = 101011;
	/**
	 * Song numbers are one-based in SongMetaData, so 1 selects the first entry of its name list.
	 */
	public static final int SONG_DEFAULT_ID = 1;
	public static final String PLAYED_COUNT = "com.dralavia.christmassongs.playedcount";
	public static final String ALERADY_RATED = "com.dralavia.christmassongs.alreadyrated";
	public static final String ALERADY_SHARED_PRESSED = "com.dralavia.christmassongs.sharedPressed";
	public static final String APP_OPEN_COUNT = "com.dralavia.christmassongs.opencount";
	public static final int SHOW_RATE_DIALOG = 5;
	public static final String IS_NEW_PLAYER = "com.dralavia.christmassongs.isnewplayer";


	public static boolean IS_PRO_VERSION = false;
	public static boolean IS_SELLING_NEW = false;

	/**
	 * Texts for a line with no lyric to show; MUSIC_EMPTY shows nothing.
	 */
	public static final String MUSIC_SYMBOLS = "--- MUSIC IS PLAYING ---";
	public static final String MUSIC_EMPTY = "";

	/**
	 * These three keys match the three bought flags above and the twelve_days, christmas_tree and
	 * silent_night song names.
	 */
	public static final String SONG_TWELVE_DAYS_PREF = "com.dralavia.christmassongs.pref.twelve_days";
	public static final String SONG_CHRISTMAS_TREE_PREF = "com.dralavia.christmassongs.pref.christmas_tree";
	public static final String SONG_SILENT_NIGHT_PREF = "com.dralavia.christmassongs.pref.silent_night";


	//analytics
	public static final String ANALYTICS_ID = "UA-XXXXXXXX-X";
	public static final String GDPR_ACCEPTED_EVENT = "gdpr_accepted_event";
	public static final String GDPR_REFUSED_EVENT = "gdpr_refused_event";
	public static final String GDPR_RESET_EVENT = "gdpr_reset_event";

	/**
	 * Declared as Object, so the 5 is boxed to an Integer and needs a cast to be used as a number.
	 */
	public static final Object SHOW_OFFER_DIALOG_RATE = 5;

	//request codes for intents
	public static final int GAME_ACTIVITY_REQUEST = 1;

}
