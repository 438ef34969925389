/*
 * Two callbacks, one for a pro upgrade and one for song updates; MainMenu implements both.
 */
package com.dralavia.christmassongs;

public interface UpdateActivityInterface {

   void upgradeToPro();
   void updateSongs();
}
