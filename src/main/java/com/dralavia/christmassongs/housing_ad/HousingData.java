/*
 * Holds one promoted app parsed from the server reply (its name, web link, image links and bitmap,
 * and selection weight), and makes lists of them sortable by weight.
 */
package com.dralavia.christmassongs.housing_ad;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class HousingData implements Comparable<HousingData> {

    public String mAppName;
    public Bitmap mBitmap;
    public String mWebUrl;
    public int mCoinValue;
    public int mProbability;
    public boolean mIsAppWasInstalledBefore = false;
    String mSmallImageLink;
    String mLargeImageLink;

    /**
     * Orders by highest probability first, because other minus this is negative when this is
     * larger: 5 against 2 gives -3.
     */
    @Override
    public int compareTo(@NonNull HousingData housingData) {
        return housingData.mProbability - this.mProbability;
    }

    @Override
    public String toString() {
        return mAppName + ", prob = " + mProbability + ", wasInstalled = " + mIsAppWasInstalledBefore;
    }
}
