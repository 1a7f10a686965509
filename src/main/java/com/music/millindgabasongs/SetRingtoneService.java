/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent reads the item,
 * folder and kind from the extras. addSound opens the source through openTrack, picks the folder
 * with getDirectoryForType and copies the track with copy, and the uri it returns becomes the
 * default. The broadcaster made in onCreate sends one local broadcast for every non-null intent,
 * whether or not the steps worked.
 */
package com.music.millindgabasongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder for its kind of sound (ringtone, notification or alarm),
 * adds it to the media store as that kind and makes it the default for that kind. The screen's
 * SetRingtoneReceiver hears RINGTONE_SET when it worked and ERROR when it did not.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.music.millindgabasongs.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = BASE + "ERROR";

    private LocalBroadcastManager broadcaster;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing kind means ringtone, so an intent carrying only the item sets the phone's
            // ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Starts as ERROR and turns to RINGTONE_SET only after both the media store entry and
            // the default are set, so a null item, a null uri or a caught exception all report an
            // error.
            String action = BROADCAST_ERROR;

            if(item != null) {
                try {
                    Uri soundUri = addSound(item, folder, type);
                    if(soundUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                        action = BROADCAST_RINGTONE_SET;
                    }
                } catch(IOException ioe) {
                    // Failed asset, cache or network reads and failed writes land here and leave
                    // the action at ERROR.
                    ioe.printStackTrace();
                } catch(SecurityException se) {
                    // Writing the system settings or the shared storage was not allowed.
                    se.printStackTrace();
                }
            }

            Intent bcast = new Intent();
            bcast.setAction(action);
            // An intent with a category matches only filters that list that category, so the
            // receiver's filter must include DEFAULT.
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.sendBroadcast(bcast);
        }
    }

    /**
     * Copies the track into the shared folder for its kind, named after the last part of its uri,
     * and adds it to the media store as that kind. From Q on the media store owns shared storage:
     * it makes the file in that folder and hands out a stream to fill. Before Q the file is written
     * directly and recorded by its path. Returns the entry's uri, or null when the media store
     * refused it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectoryForType(type);
        // The file keeps the track's own last name segment. For "songs/track.mp3" it is track.mp3,
        // and before Q an existing file of that name is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // getFileExtensionFromUrl takes the extension, for example mp3, which maps to audio/mpeg.
        // An unknown extension gives null and falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the three known kinds. Any other type leaves
        // all three false, while the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // The source is opened before any entry or file exists, so an unreadable track throws
        // before anything is written.
        InputStream in = openTrack(item, folder);
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert creates both the entry and its file. A null uri skips the copy, and
                // onHandleIntent then reports an error.
                Uri soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if(soundUri != null) {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                }
                return(soundUri);
            }

            // Before Q the public folder is written directly, so a refused write surfaces as an
            // IOException from FileOutputStream.
            File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream
            // below throws instead.
            directoryFile.mkdirs();
            File soundFile = new File(directoryFile, name);
            copy(in, new FileOutputStream(soundFile));
            // DATA tells the media store which file the entry stands for. getContentUriForPath
            // picks the internal or external audio table from the path.
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
            return(getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values));
        } finally {
            // The source is closed on every path, while copy closes the destination itself.
            in.close();
        }
    }

    /**
     * A file in the app comes from the assets (under the playlist's folder when there is one), a
     * downloaded track from its cache file and any other track from its address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the assets root. With folder "album" and uri "a.mp3" this
        // opens album/a.mp3, and a null or empty folder opens a.mp3.
        if(item.isAsset()) {
            return(getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri));
        }
        // A null map or a track that is not downloaded falls through to reading the track from its
        // address.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if(cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            return(new FileInputStream(cacheMap.getPath(item.uri)));
        }
        // URL throws MalformedURLException, which is an IOException, for an address it can't
        // parse, and onHandleIntent reports that as an error.
        return(new URL(item.uri).openStream());
    }

    /**
     * Copies in 8 KB chunks until end of stream. It always closes out, even when a read or write
     * throws, but leaves in to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectoryForType(int type) {
        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return(Environment.DIRECTORY_NOTIFICATIONS);
            case RingtoneManager.TYPE_ALARM:
                return(Environment.DIRECTORY_ALARMS);
            default:
                return(Environment.DIRECTORY_RINGTONES);
        }
    }
}
