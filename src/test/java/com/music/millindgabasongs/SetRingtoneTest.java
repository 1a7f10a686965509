/*
 * Checks setting a track as ringtone, notification or alarm sound from the context menu. select()
 * sends the menu item, and the app copies the track on its own thread. defaultSound() waits until
 * that type's default is set and reads back the media store entry it points to. setUp mounts
 * storage, grants permission to write settings and sets a GSM phone type, so each test changes
 * only the condition it checks.
 */
package com.music.millindgabasongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Indexed like the menu groups: group k + 1 sets TYPES[k], as the tests below pair them.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private Application app;
    private Audio469145 screen;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_SETTINGS);
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        screen = Host.launch().get();
    }

    private int track(String kind) {
        // Gives the first track of the given type in the resource arrays, or -1 when there is
        // none.
        return Arrays.asList(app.getResources().getStringArray(R.array.Audio469145_track_types))
                .indexOf(kind);
    }

    /** The context menu item of the given group for the given track, as a long press offers it. */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.pump();
    }

    private List<InsertStatement> inserts() {
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    private String file(int position) {
        return app.getResources().getStringArray(R.array.Audio469145_track_files)[position];
    }

    /**
     * The file of the media store entry the default of that type points at, once the service has
     * set it (it copies on its own thread); the entry must be of that kind.
     */
    private File defaultSound(int type, String kindFlag) {
        assertTrue(Host.pumpUntil(
                () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 10000));
        try (Cursor row = app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {Media.DATA, kindFlag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The flag column for the requested kind must be 1, so an entry marked as a different
            // kind fails.
            assertEquals(1, row.getInt(1));
            return new File(row.getString(0));
        }
    }

    @Test
    public void setsEachKindOfSoundFromTheMenu() throws Exception {
        // setUp does not grant storage permission, so each test that expects a copy grants it
        // itself.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        int first = track("asset");
        for (int k = 0; k < 3; k++) {
            select(k + 1, first);
            File sound = defaultSound(TYPES[k], flags[k]);
            // For example, the alarm must land in the Alarms folder of external storage, and its
            // length must equal the asset's byte count.
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[k]),
                    sound.getParentFile());
            assertEquals(app.getAssets().open(file(first)).readAllBytes().length, sound.length());
        }
    }

    @Test
    public void downloadedTrackIsCopiedFromTheCache() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        int remote = track("remote");
        // Builds a cache entry marked as downloaded, with a 1234-byte file at its path, and
        // registers it under audio_cache.dat. A 1234-byte alarm then shows that the copy was taken
        // from that file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(file(remote), "cached.ogg");
        cache.setDownloaded(file(remote), true);
        File cached = new File(cache.getPath(file(remote)));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[1234]);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        select(3, remote);
        assertEquals(1234, defaultSound(RingtoneManager.TYPE_ALARM, Media.IS_ALARM).length());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // Without storage permission the activity asks for it with request code 3 instead of
        // copying. Denying it must leave the media store and the alarm default untouched.
        select(3, track("asset"));
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.pump();
        assertTrue(inserts().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        select(2, track("live"));
        // A live stream is refused with a toast naming the notification sound, and nothing is
        // inserted.
        assertEquals(app.getString(R.string.unable_to_set_live_stream,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(inserts().isEmpty());
    }

    @Test
    public void ringtoneNeedsTelephony() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Without a phone radio, group 1 shows the unable_to_set_ringtone_on_wifi toast and sets
        // no default ringtone.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, track("asset"));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
