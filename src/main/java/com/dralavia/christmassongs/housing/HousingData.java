/*
 * Plain holder for one promoted app's data. HousingAd fills the picture links, name, web link and
 * probability weight from each JSON entry.
 */
package com.dralavia.christmassongs.housing;

import android.graphics.Bitmap;

public class HousingData {
    public enum Purpose {
        HOUSING_AD,
        MORE_GAMES,
        PLAYER_RANK,
        TOP_PLAYERS
    }

    public String mSmallImageLink;
    public String mLargeImageLink;
    public String mAppName;
    public String mWebUrl;
    public int mProbability;
    public int mRate;
    public String mPLayerRank;

    public String mResponseMessage;
    public Bitmap mBitmap;
    public Purpose mPurpose;
}
