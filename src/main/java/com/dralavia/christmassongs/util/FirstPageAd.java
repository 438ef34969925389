/*
 * Declares an empty Activity subclass that adds no members or behaviour.
 */
package com.dralavia.christmassongs.util;

import android.app.Activity;

public class FirstPageAd extends Activity {
}
