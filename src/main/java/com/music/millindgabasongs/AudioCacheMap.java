/*
 * Holds the per-track cache records of one cache file in an insertion-ordered LinkedHashMap capped
 * at maxFiles, and serializes them with DataOutputStream. Setters go through add, which creates a
 * missing record via put. put evicts the oldest entries and hands their files to FileDeleteTask,
 * whose completion reaches deleteListener. State and flag changes are decided under the lock and
 * reported to statusListener after it is released, so a listener may call back into the map. All
 * paths resolve against one folder inside the public music directory.
 */
package com.music.millindgabasongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track address, oldest first. Past maxFiles
 * records the oldest one is dropped and its file deleted, and deleteListener hears the outcome.
 * Changes of a record's state or downloaded flag are reported to statusListener. The service, its
 * helper services and the screen's background pass use a map from different threads, so every
 * access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteFinished(String fromUri, String toPath, boolean success);
    }

    /**
     * A map that keeps nothing: with a limit of 0 every record added is dropped again.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Name of the cache folder inside the shared music folder.
     */
    private static final String FOLDER = "MillindGabaSongs";

    /**
     * Volatile, so a listener set on one thread is seen by the notifying thread without the lock.
     * Each notify reads it once into a local, so a listener cleared mid-call cannot cause a null
     * call.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * put evicts down to this after every insert, so a limit of 0 keeps nothing.
     */
    private final int maxFiles;
    /**
     * Insertion order is the age order. New records go last and updates never move them, so the
     * first entry is always the oldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxFiles, DeleteListener deleteListener) {
        this.maxFiles = maxFiles;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return(items.containsKey(uri));
    }

    /**
     * The record of uri, or an empty one when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return(item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        // An unknown address reads as NONE here and false below, and these getters never add a
        // record.
        return(item != null ? item.state : CacheItem.CacheState.NONE);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return(item != null && item.downloaded);
    }

    /**
     * Full path of the cached file of uri inside getDirectory(), or "" when it has no file name.
     */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        // An empty name means no file is known, and callers must check for "" before opening
        // anything.
        if(fileName.length() == 0) {
            return("");
        }
        return(new File(getDirectory(), fileName).getAbsolutePath());
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return(item != null && item.fileName != null ? item.fileName : "");
    }

    /**
     * The cache folder, shared by all maps: the app's folder inside the music folder on external
     * storage.
     */
    public String getDirectory() {
        return(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                FOLDER).getAbsolutePath());
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized(this) {
            // add creates the record when missing, so marking an unknown address inserts it and
            // may evict the oldest record.
            CacheItem item = add(uri);
            // The early return makes listeners hear only real changes.
            if(item == null || item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            // The state is copied while locked, so the notification carries the value as it stood
            // at the change.
            state = item.state;
        }
        // Outside the lock, so a listener may call back into this map or take its own locks
        // without this one held.
        notifyStatus(uri, state);
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized(this) {
            CacheItem item = add(uri);
            if(item == null || item.state == state) {
                return;
            }
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    /**
     * Stores the playback position of uri; a position alone is not a status change.
     */
    public synchronized void setProgress(String uri, int position) {
        CacheItem item = add(uri);
        if(item != null) {
            item.position = position;
        }
    }

    public void setProgressAndStatus(String uri, int position, CacheItem.CacheState state) {
        // The position is stored first, so a listener reacting to the status already sees it. The
        // two calls lock separately, so another thread may act in between.
        setProgress(uri, position);
        setStatus(uri, state);
    }

    public synchronized void setFileName(String uri, String fileName) {
        CacheItem item = add(uri);
        if(item != null) {
            item.fileName = fileName;
        }
    }

    /**
     * A file name for uri's download: the last segment of its address with the characters that
     * storage file systems refuse replaced, prefixed with a number when another record already
     * uses that name.
     */
    public synchronized String createFileName(String uri) {
        String base = Uri.parse(uri).getLastPathSegment();
        if(base == null) {
            base = "";
        }
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar each become
        // an underscore, so a:b.mp3 becomes a_b.mp3.
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_");
        if(base.length() == 0) {
            base = "audio";
        }
        String name = base;
        // If another address already uses song.mp3, this tries 1_song.mp3, then 2_song.mp3, until
        // one is free. The address's own record never counts as a clash.
        for(int i = 1; isFileNameTaken(name, uri); i++) {
            name = i + "_" + base;
        }
        return(name);
    }

    /**
     * Takes every record of other, replacing this map's record of the same address: the records
     * of other are the newer ones. The records are shared, not copied.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized(other) {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken. The two locks are never held together, so two maps merging into each
            // other cannot deadlock.
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Removing first moves the record to the newest end, which a plain put of an
                // existing key would not do. Each put can evict this map's oldest records and
                // delete their files.
                items.remove(entry.getKey());
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The cache file format, used by the saver and the updater: the record count, then for each
     * record, oldest first, its address, file name, downloaded flag, state name and position.
     */
    public synchronized void writeTo(OutputStream os) throws IOException {
        // The stream is flushed but not closed, so the caller's stream stays open for the caller
        // to close.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
        // The count comes first, so readFrom knows how many records follow.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
        out.flush();
    }

    /**
     * Reads what writeTo wrote into a new map without listeners. An unknown state name is a format
     * error.
     */
    public static AudioCacheMap readFrom(InputStream is, int maxFiles) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(is));
        AudioCacheMap acm = new AudioCacheMap(maxFiles, null);
        // A truncated file throws EOFException, which is an IOException.
        int count = in.readInt();
        for(int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // States are stored by enum name, so renaming a CacheState constant makes older
                // files fail here.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch(IllegalArgumentException iae) {
                throw new IOException(iae);
            }
            item.position = in.readInt();
            // put's lock rule is kept even though the new map is not yet shared. Records past
            // maxFiles are evicted during the read, and their files deleted.
            synchronized(acm) {
                acm.put(uri, item);
            }
        }
        return(acm);
    }

    private boolean isFileNameTaken(String name, String uri) {
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // A linear scan over every record, run once per candidate name.
            if(!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * The record of uri, added when missing; null for a null address. Caller holds the lock.
     */
    private CacheItem add(String uri) {
        if(uri == null) {
            return(null);
        }
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            // Inserting through put makes the size limit apply to records created by setters too.
            put(uri, item);
        }
        return(item);
    }

    /**
     * Adds a record last and drops the oldest records past maxFiles, deleting their files. Caller
     * holds the lock.
     */
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Evicts from the front while over the limit. With maxFiles 3, putting a fourth record
        // removes the first one inserted. With maxFiles 0, the record just added is removed as
        // well.
        while(items.size() > maxFiles && it.hasNext()) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            deleteFile(oldest.getKey(), oldest.getValue());
        }
    }

    private void deleteFile(final String uri, CacheItem item) {
        // A record with no file name has nothing on disk, so deleteListener is not told about it.
        if(item.fileName == null || item.fileName.length() == 0) {
            return;
        }
        final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
        // A file already gone is skipped quietly, so deleteListener hears only about deletions
        // actually attempted.
        if(!new File(path).exists()) {
            return;
        }
        // The delete runs as an AsyncTask. The listener is read when the task finishes, so one set
        // after the eviction is still called.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteFinished(boolean result) {
                DeleteListener listener = deleteListener;
                if(listener != null) {
                    listener.onDeleteFinished(uri, path, result);
                }
            }
        }).execute(path);
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheController.StatusListener listener = statusListener;
        if(listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
