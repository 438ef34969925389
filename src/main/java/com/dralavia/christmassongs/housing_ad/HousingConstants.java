/*
 * Holds shared constants: the key names for the server's JSON request and reply, the ad table name
 * and endpoint, and public preference names with integer rate values.
 */
package com.dralavia.christmassongs.housing_ad;

public class HousingConstants {

    /**
     * Each of these keys is read from every entry of the server's game_images array.
     */
    final static String PICTURE_LINK_TAG = "picture_url";
    final static String LARGE_PICTURE_LINK_TAG = "large_picture_url";
    final static String WEB_URL_LINK_TAG = "web_url";
    final static String APP_NAME_TAG = "game_name";
    final static String PROBABILITY_TAG = "probability";
    final static String HOUSING_LANG_TAG = "lang";

    final static String HOUSING_TABLE_NAME = "com_dralavia_christamas_songs_last";
    static String URL_LINK = "https://www.ads.example/php/more_games_DB.php";

    /**
     * MORE_GAMES_TAG names the reply's entry array, and TABLE_NAME_TAG names the request field.
     */
    final static String MORE_GAMES_TAG = "game_images";
    final static String TABLE_NAME_TAG = "table_name";

    public static final String HOUSING_PREF_NAME = "housing_ad_pref_name";
    public static final String COUNT_OF_LAUNCHES = "count_of_launches";
    public static final String CHANGE_HOUSING_RATE = "com.dralavia.christmassongs.CHANGE_HOUSING_RATE";
    public static final int FIRST_TIME_HOUSING_RATE = 2;
    public static final int HOUSING_RATE = 4;

    public static final String GAMES_LINKS_PREF_TAG = "games_links_for_install";
}
