/*
 * A one-method callback interface whose method takes no arguments and returns nothing.
 */
package com.dralavia.christmassongs.housing_ad;

public interface OnHousingDataLoaded {
    public void onHousingOrSplashClosed();
}
