/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the shared
 * playlist with tracks from string-array resources, and saving it, with results reported as local
 * broadcasts. Load, expand and save requests are queued and handled one at a time in
 * onHandleIntent. A cancel request is caught earlier in onStartCommand on the main thread, where
 * it sets the cancelled flag and cancels the current loader and builder. Each step records a
 * PlaylistStatus in a field and in a private SharedPreferences file, which the static readStatus
 * helpers read. The static sharedPlaylist holds the last playlist loaded or expanded, and expand
 * and save act on it, so a load or setSharedPlaylist call must come before them.
 */
package com.music.millindgabasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469145_PlaylistManager extends IntentService {

    /**
     * Also the base of the SharedPreferences file name, with its last character trimmed, so
     * changing it moves stored status to a new file and earlier values are no longer read.
     */
    private static final String ACTION_BASE = "com.music.millindgabasongs.Audio469145.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extras use a different prefix from actions, so receivers must use these constants rather
     * than building keys from ACTION_BASE.
     */
    private static final String EXTRA_BASE = "com.music.millindgabasongs.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * readStatus and putStatus both drop the last character to form the preferences file name, so
     * the value must keep its trailing dot for the name to stay the same.
     */
    private static final String SHARED_PREFERENCES_BASE = ACTION_BASE;		// END WITH ".",DO NOT CHANGE!
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static so it survives between requests and service instances within the process; expand and
     * save read it, and successful load and expand replace it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this loader
     * cancelled while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio469145_PlaylistManager() {
        super("Audio469145_PlaylistManager");
    }

    /**
     * Creates an Intent to cause this PlaylistManager service to load a
     * playlist file.  This method takes care of setting the action and
     * passing the filename of interest.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so it is delivered here through onHandleIntent.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio469145_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check when loading
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(i);
    }

    /**
     * Loads a playlist from the file specified by the filename parameter.
     * Returns null if the file is missing, too old or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        // Stored in the field before loading starts so that a cancel arriving during the load can
        // reach it.
        loader = new Playlist.PlaylistLoader();
        try {
            long now, age;
            // Taken before the load, so the age is measured from when the request began.
            now = System.currentTimeMillis();
            loader.load(this, filename);		// "this" is our context
					/* If it succeeded, then load an actual playlist for the return value. */
            if(!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                /* It succeeded, first verify that it is not too old;  if it is, do not
                 * use it. */
                age = now - loader.timestamp;
                // Example with the one-day default of 86,400,000 ms: a file stamped two days
                // earlier gives age 172,800,000, which exceeds the limit, so the status becomes
                // STALE and null is returned. A negative age, from a timestamp later than now, is
                // also treated as stale. If the loader was cancelled or FAILED, no status is set
                // here and LOADING remains.
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // don't use file that is too old...
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a playlist that passes the age check reaches
                    // AudioService.onPlaylistLoaded.
                    ret = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(ret);
                }
            }
        } catch(FileNotFoundException fnfe) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(ret);
    }

    /* Read the stored playlist status string and return it.  If a value is not presently
     * stored, then return the "unknown" status. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The name must match the one built in putStatus, or stored status is never found.
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_BASE
                .substring(0, SHARED_PREFERENCES_BASE.length()-1), Context.MODE_PRIVATE);
        if(pref != null && pref.contains(SHARED_PREF_STATUS)) {
            // The stored value is an enum name written by putStatus; a string that names no
            // constant makes valueOf throw IllegalArgumentException.
            ret = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(ret);
    }

    /**
     * Returns ACTION_BASE including its trailing dot, so callers can append a suffix directly.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Assigns the passed playlist to be the shared one, which is the one
     * saved by ACTION_SAVE.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename. A missing argument and an
     * IOException both end in ERROR_SAVING and an error broadcast, which carries the filename even
     * when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveable = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            saveable = true;
        }

        if(saveable) {
            // Note, update will persist status.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the playlist; because the status is
            // SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                // Status is set before the broadcast, so a receiver that calls readStatus sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                saveable = false;
            }
        }

        if(!saveable) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and also saves it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first and then persisted; commit writes synchronously, so other
        // components see the new value once this returns.
        this.status = status;
        putStatus(SHARED_PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcast);
    }

    /**
     * Stores the enum name so that readStatus can turn it back with valueOf.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_BASE
                .substring(0, SHARED_PREFERENCES_BASE.length()-1), Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if(ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status field, so callers set the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(bcast);
    }

    static Playlist getSharedPlaylist() {
        return(sharedPlaylist);
    }

    /**
     * These helpers read the persisted value rather than the field, so they can be called from
     * other components without the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, so every broadcast helper depends on onCreate having run first, which the
        // service lifecycle guarantees.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, but a pending or running builder
        // is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish; otherwise the loader is cancelled.
            if(loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state
                    == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING
                || expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves the shared playlist depending on the intent's action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A cancel can arrive during the load, so the result is used only if neither
                    // the service flag nor the current loader or builder shows a cancellation.
                    Playlist ret = loadPlaylist(filename, maxAgeMillis);
                    // If cancelled, then do not go on.
                    if(!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if(ret != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getSharedPlaylist get the one just loaded.
                            sharedPlaylist = ret;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                            broadcaster.sendBroadcast(bcast);
                        } else {
                            // EXTRA_STATUS tells why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
                            // without throwing.
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // A cancellation overrides whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = null;
                String oldPlaylistID = null;
                int filesRes = 0;
                int titlesRes = 0;
                int descriptionsRes = 0;
                int trackTypesRes = 0;
                String filename = null;
                boolean save;
                // Expanding works only on the current shared playlist; with none, the request ends
                // in ERROR_EXPANDING with no ids in the broadcast.
                toExpand = sharedPlaylist;
                if(toExpand != null) {
                    oldPlaylistID = toExpand.id;
                    // Each missing resource extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag and a filename that is not the empty string; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist ret = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if(res != null) {
                            // Stored in the field before tracks are added so that a cancel can
                            // reach it; it keeps the old id and name.
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);
                            // carry the playlist's settings over into the builder
                            expander.source = toExpand.source;
                            expander.details = toExpand.details;
                            expander.image = toExpand.image;
                            expander.category = toExpand.category;
                            ret = expander.addTracks
                                    (files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // If the expander was cancelled, then do not go on.
                    if(expander == null || !expander.isCancelled()) {
                        if(ret != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the built playlist, with the tracks that were added.
                            AudioService.onPlaylistExpanded(ret);
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced after AudioService is told and before the broadcast, so
                            // receivers read the expanded playlist.
                            sharedPlaylist = ret;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                            broadcaster.sendBroadcast(bcast);
                            // The save runs after the EXPANDED broadcast, so its SAVING and SAVED
                            // (or ERROR_SAVING) statuses follow EXPANDED.
                            if(save) {
                                savePlaylist(ret, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // The id from before expansion is sent so receivers can match the
                            // error to their request.
                            broadcastError(null, oldPlaylistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Set here so that a save rejected for missing arguments still passes through
                // SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect without
     * waiting behind the job in progress. The intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even with other requests
                // queued; onDestroy then cancels any loader or builder still pending or running.
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
