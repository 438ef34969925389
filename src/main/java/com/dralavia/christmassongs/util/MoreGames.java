/*
 * Declares an empty ListActivity subclass that adds no members or behaviour.
 */
package com.dralavia.christmassongs.util;

import android.app.ListActivity;

public class MoreGames extends ListActivity {
}
