/*
 * Tests Player's ringtone dialog. askThrough plays a song, opens the dialog, clicks a button while
 * writing settings is refused, then returns from the write-settings screen with writing allowed
 * and hands back the four permissions the player requests. Each test then answers that request and
 * checks the copied file and the statements the shadow resolver recorded for the media authority.
 * It also checks the default ringtone setting and a contact's custom ringtone written through the
 * Contacts provider. Contacts answers queries only for contact 7 and keeps the last update in
 * static fields.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class RingtoneTest {
    /**
     * Four zeros, each PERMISSION_GRANTED, one per requested permission.
     */
    private static final int[] GRANTED = new int[4];
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowContentResolver resolver;
    private org.robolectric.android.controller.ActivityController<Player> controller;
    private Player player;
    private android.media.MediaPlayer song;
    private android.app.Dialog dialog;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        // Robolectric's FakeMediaProvider refuses _data, which a device takes from this app: record instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        resolver = shadowOf(app.getContentResolver());
        // Registers Contacts for the contacts authority so Player's queries and updates reach it;
        // setting it up runs onCreate, which clears the last update.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Sets the write-settings app op for this app's uid and package to allowed or errored.
     */
    private void canWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Plays song n, opens the ringtone dialog, clicks button: write-settings screen, back allowed, then the permissions. */
    private String[] askThrough(int n, int button, int settingsCode, int permissionCode) {
        controller = Robolectric.buildActivity(Player.class, new Intent().putExtra("com.dralavia.christmassongs.song_id", n)).setup();
        player = controller.get();
        song = Host.players.get(0);
        player.findViewById(R.id.setrington).performClick();
        assertFalse(song.isPlaying());
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(Player.SONG_TITLES[n - 1], ((TextView) dialog.findViewById(R.id.songname)).getText());
        assertEquals("font.otf", shadowOf(((TextView) dialog.findViewById(R.id.dialogTitle)).getTypeface()).getFontDescription().getFamilyName());
        // Writing is refused before the click, so the player must start
        // ACTION_MANAGE_WRITE_SETTINGS for a result with the button's request code.
        canWrite(false);
        dialog.findViewById(button).performClick();
        var settings = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(settingsCode, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        controller.pause().stop(); // the settings screen covers the player
        canWrite(true);
        // Writing is allowed while the player is stopped; restart, the cancelled result and resume
        // then follow the order of a return from that screen.
        controller.restart();
        shadowOf(player).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // After resuming with writing allowed, the player requests four permissions, under 123 for
        // the default button or 124 for the contact button.
        var asked = shadowOf(player).getLastRequestedPermission();
        assertEquals(permissionCode, asked.requestCode);
        assertEquals(4, asked.requestedPermissions.length);
        return asked.requestedPermissions;
    }

    // "Default" copies the song out, makes its MediaStore row the default ringtone, plays on.
    @Test
    public void defaultRingtone() {
        // Song 3 is copied out as deck_the_halls_original.mp3; the test removes the permission
        // dialog's cover by pausing before it answers.
        String[] permissions = askThrough(3, R.id.btnok, Player.WRITE_PERMISSION_DEFAULT, 123);
        controller.pause(); // the permission dialog covers the player
        player.onRequestPermissionsResult(123, permissions, GRANTED);
        controller.resume();
        var copy = new java.io.File(player.getExternalFilesDir(null), "deck_the_halls_original.mp3");
        assertTrue(copy.length() > 0);
        // The resolver records a delete selecting the title "deck the halls original" and an
        // insert whose row has DATA at the copy and IS_RINGTONE true.
        var removed = resolver.getDeleteStatements().get(0);
        assertArrayEquals(new String[] {"deck the halls original"}, removed.getSelectionArgs());
        var row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        var ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone uri is the insert uri followed by a row id.
        assertTrue(ringtone.toString().startsWith(resolver.getInsertStatements().get(0).getUri() + "/"));
        assertEquals("Ringtone changed!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(song.isPlaying());
    }

    // "Contact" picks a contact, sets its custom ringtone to the song's new row; Cancel plays on.
    @Test
    public void contactRingtoneAndCancel() {
        String[] permissions = askThrough(4, R.id.btnsettocontact, Player.WRITE_PERMISSION_TOCONTACT, 124);
        player.onRequestPermissionsResult(124, permissions, GRANTED);
        var picker = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Player.PICK_CONTACT, picker.requestCode);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        // Contact 7 is picked. The Contacts answers give number 555-0107 and lookup key key7, so
        // the update goes to the lookup uri for 7 and key7. CUSTOM_RINGTONE there is a media audio
        // row uri ending in an id.
        shadowOf(player).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        var row = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("/i_heard_the_bells.mp3"));
        assertEquals(ContactsContract.Contacts.getLookupUri(7, "key7"), Contacts.updatedUri);
        assertTrue(Contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE).matches("content://media/.*/audio/media/\\d+"));
        assertEquals("Ringtone assigned to: 555-0107", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        player.findViewById(R.id.setrington).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btncancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(song.isPlaying());
    }

    // Refused permissions set nothing, on either button.
    @Test
    public void refusedPermissionsSetNothing() {
        // The second of four results is -1, PERMISSION_DENIED, and that one refusal is enough to
        // set nothing.
        int[] refused = {0, -1, 0, 0};
        String[] permissions = askThrough(5, R.id.btnok, Player.WRITE_PERMISSION_DEFAULT, 123);
        player.onRequestPermissionsResult(123, permissions, refused);
        assertEquals("You need to grant permission to use this functionality ff ", ShadowToast.getTextOfLatestToast());
        // The contact button gets the same refused answer: no contact picker is started, and no
        // resolver statement, ringtone setting or contact update follows.
        dialog.findViewById(R.id.btnsettocontact).performClick();
        player.onRequestPermissionsResult(124, permissions, refused);
        for (var i = shadowOf(player).getNextStartedActivityForResult(); i != null; i = shadowOf(player).getNextStartedActivityForResult()) {
            assertNotEquals(Player.PICK_CONTACT, i.requestCode);
        }
        assertTrue(resolver.getStatements().isEmpty());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Contacts.updated);
    }

    /** The device's contacts: contact 7, who has the number 555-0107. */
    public static class Contacts extends ContentProvider {
        /**
         * These hold the values and uri of the last update; they are static so the test reads them
         * without the provider instance.
         */
        static ContentValues updated;
        static Uri updatedUri;

        /**
         * Clearing updated on create keeps an update from an earlier test out of the next one.
         */
        @Override public boolean onCreate() { updated = null; return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The key is the first selection arg when args are given, else the uri's last path
            // segment; a uri with path /contacts/7 gives key 7.
            String path = uri.getPath(), key = args != null ? args[0] : uri.getLastPathSegment();
            // Contacts paths match key 7, and phone data paths also match key 7 but return number
            // 555-0107. Any other uri matches only 555-0107 and returns lookup key key7.
            if (path.startsWith("/contacts/")) return row(key.equals("7"), "_id", 7, "has_phone_number", "1");
            if (path.startsWith("/data/phones")) return row(key.equals("7"), "contact_id", 7, "data1", "555-0107");
            return row(key.equals("555-0107"), "_id", 7, "lookup", "key7");
        }

        /**
         * Gives one row holding both values when found, else an empty cursor with the same two
         * columns.
         */
        private static Cursor row(boolean found, String column1, Object value1, String column2, Object value2) {
            MatrixCursor c = new MatrixCursor(new String[] {column1, column2});
            if (found) c.addRow(new Object[] {value1, value2});
            return c;
        }

        /**
         * Records the uri and values, and reports one row changed.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updatedUri = uri;
            updated = values;
            return 1;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }
}
