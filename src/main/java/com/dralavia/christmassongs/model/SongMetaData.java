/*
 * Bundles a song's lyrics, slides and one-based song number, and turns that number into a raw
 * audio resource id by looking up its name in a fixed list of seventeen song names.
 */
package com.dralavia.christmassongs.model;

import android.content.Context;

public class SongMetaData {

    private Lyrics lyrics;
    private Slides slides;
    private int songAudioId;

    /**
     * Position plus one is the song number that readSong stores, so reordering entries changes
     * which audio plays for each song folder.
     */
    private String[] songIDS = {
            "go_tell_it_on_the_mountain",
            "jingle_bells_original",
            "deck_the_halls_original",
            "i_heard_the_bells",
            "o_holy_night_original",
            "we_wish_you",
            "we_three_kings",
            "the_first_noel",
            "twelve_days",
            "christmas_tree",
            "silent_night",
            "auld_lang_syne",
            "it_came_upon_midnight_clear",
            "angels_we_have_heard",
            "away_in_a_manger",
            "christmas_presence",
            "joy_to_the_world"
    };

    public SongMetaData(Lyrics lyrics, Slides slides, int songResourceIndex) {
        this.lyrics = lyrics;
        this.slides = slides;
        this.songAudioId = songResourceIndex;
    }

    /**
     * Leaves lyrics and slides null and the song number 0.
     */
    public SongMetaData() {
    }

    public Lyrics getLyrics() {
        return lyrics;
    }

    public Slides getSlides() {
        return slides;
    }

    public int getSongAudioId(Context context) {
        // Song number 1 maps to songIDS[0]; getIdentifier returns 0 if no raw resource has that
        // name, and a number outside 1 to 17 throws ArrayIndexOutOfBoundsException.
        return context.getResources().getIdentifier(songIDS[songAudioId - 1], "raw", context.getPackageName());
    }

    public String[] getSongsNames() {
        return songIDS;
    }
}
