package com.music.millindgabasongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.millindgabasongs.CacheItem.CacheState;
import com.music.millindgabasongs.Playlist.RepeatMode;
import com.music.millindgabasongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens to clicks on its own control buttons and to the track adapter's row-click and
 * context-menu callbacks; the adapter is built with this activity passed in for those listener
 * roles.
 */
public class Audio469145 extends AndromoActivity 
    implements
        View.OnClickListener, TrackListAdapter.TrackClickListener,
                   TrackListAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar palette in onToolbarSwatchReady and painted as the background of the
     * music controls strip.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * Set in the player connection callback and cleared in onDestroy; almost every use checks it
     * for null first, because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a cache-service connection and its disconnect or onStop; onStart only binds
     * again while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one background cache pass is kept; startCacheUpdate cancels the previous one and
     * onStop cancels and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved while dialog 2 is showing and
     * applied after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the menu choice until the fetch
     * result or a failure arrives; it survives recreation so the fetch can restart.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PendingTask metadataTask;
    /**
     * Compared with a stream uri by hasNewHtml; a live stream whose uri equals this value is shown
     * without fetching station info. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (loaded from or expanded into a file)
     * instead of being built in onCreate from resource arrays; it decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or player connection starts track 0; both places clear
     * it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while the refresh menu item did not yet
     * exist, so onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and it is
     * saved so the dialog can return after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list's data. It may be replaced by the service's instance on connect or by a newly
     * loaded one from the playlist manager.
     */
    private Playlist playlist;
    private AudioCacheController activeTask;
    /**
     * Views from here down are found lazily and cached; onStop nulls titleView and seekBar so the
     * next screen lookup finds fresh views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate; stays -1 when
     * absent and is passed to ActivityTitles.getTitle for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestPosition holds the track position of a permission request still waiting for an
     * answer. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play controls and time labels; applyThemeColors replaces this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true when the player connects. bindRequested turns true as soon as a bind
     * is sent, so onStart does not bind a second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches all start true; the first four gate context-menu entries and their handlers,
     * and shareOptionEnabled gates the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blink tick applies next; the tick then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the activity object, so it posts to that thread's looper; used to move dialog
     * changes from fetch callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotationValue = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once, when both
     * the playlist and the service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding callbacks. The connect callback merges the activity's and the service's
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its reference; the
            // later steps check audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before the playlist work below, so the seek bar, title and
            // buttons match what the service is already doing.
            refreshPlayerUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() ==
                        AudioService.PlayerState.Paused) {
                startBlinkTimer();
            }

            // Both a playlist and a service are needed to reconcile them; without a playlist only
            // the mode indicators are updated.
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist =
                    audioService.getPlaylist();

                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // When the service already holds this playlist, the activity switches to the
                    // service's object, so current index and player state are shared, and the
                    // adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class resets the service's start position to 0
                        // and turns continue-playback off.
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        TrackListAdapter adapter =
                            (TrackListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it takes the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // A pending auto-play wins over refreshPending; both are cleared here so neither
                // runs again from refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference and bindRequested stays
            // true until onStop unbinds.
            serviceBound = false;
        }
    };

    /**
     * Cache binding callbacks: point the service at the shared cache file, merge the old file in,
     * and start a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // The service's cache file is switched only when it differs from this name.
            AudioCacheService cacheService = audioCacheService;
            String cacheFileName = "audio_cache.dat";

            // Switch the service over to this activity's cache file.
            if (cacheFileName.length() > 0) {
                // With a loaded cache map, a service with no current file switches with second
                // argument true. A service on another file saves that file first, then closes it,
                // and then switches with false, so the other file's entries are written before
                // they are dropped.
                if (cacheService.cacheMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null ||
                                cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrent(cacheFileName, true);
                        } else {
                            cacheService.save(cacheService.currentFile);
                            cacheService.closeCache(cacheService.currentFile);
                            cacheService.setCurrent(cacheFileName, false);
                        }
                    }
                } else {
                    // No map loaded yet, so the service switches to this file with second argument
                    // false.
                    cacheService.setCurrent(cacheFileName, false);
                }
            }

            // Name of the per-activity cache file that is merged into the shared one when it
            // exists.
            String oldCacheFileName = "Audio469145_cache.dat";

            // Merge the activity's old cache file into the shared one.
            if (oldCacheFileName.length() > 0 &&
                    !AudioCacheService.isNotFound(cacheService, oldCacheFileName) &&
                    !oldCacheFileName.equals(cacheService.currentFile)) {
                // AudioCacheLoader runs as a separate started service; the merge is not awaited,
                // and MERGE_AND_DELETE asks it to merge the file and then delete it.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.millindgabasongs.extra.FILENAME", oldCacheFileName);
                intent.putExtra("com.music.millindgabasongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The cache service is now available, so the cache states can be checked against files
            // and player state.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // activeTask is dropped with the connection.
            activeTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. blinkVisible starts out
     * false, so the first tick hides the view. Paused playback starts the timer and
     * stopBlinkTimer stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second while the service plays. It is posted on the
     * seek bar, so it runs on the UI thread, and it reposts itself only while isPlaying is true.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition =
                        audioService.getCurrentPosition();

                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(
                            currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The chain stops when playback stops or pauses; refreshPlayerUi starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts the background pass below. It runs when the cache service is bound, when it has
     * loaded its map and when the playlist arrives; a pass still running is cancelled first, so
     * one pass runs at a time.
     */
    private void startCacheUpdate() {
        if (cacheUpdateTask != null) {
            // cancel(true) may interrupt the worker, and the loop in doInBackground also checks
            // isCancelled between tracks, so the old pass ends early.
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // Set before execute because doInBackground reads every field through this reference.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Background pass that matches each playlist track's cache entry with the files on storage and
     * with the player's state. It returns whether any entry changed, so onPostExecute redraws the
     * list only when needed.
     */
    final class CacheUpdateTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * The owning activity, set by startCacheUpdate before execute.
         */
        Audio469145 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist updatePlaylist = activity.playlist;
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false.
            if (updatePlaylist != null &&
                    activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();

                // Read-only storage counts as mounted here, since the pass only tests whether
                // cache files exist.
                boolean mounted =
                    Environment.MEDIA_MOUNTED.equals(
                        storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                        storageState);

                // Gates only the start of queued downloads below; the repairs of the downloaded
                // flags happen regardless.
                boolean downloadAllowed = WifiOnlyPolicy.canDownload();

                // With a player bound, entries are also set from the playback state; without one,
                // only the downloaded flags are repaired.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                        activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    AudioItem currentItem;

                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise a placeholder from AudioItem.empty() is used.
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getTrack(i);

                        if (item != null) {
                            String trackUri = item.uri;
                            // Both uris are normalized and compared ignoring case, so two
                            // spellings of a track's uri that differ only in letter case count as
                            // the current track.
                            boolean isCurrentItem =
                                currentItem != null &&
                                item.uri != null &&
                                currentItem.uri != null &&
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));

                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(trackUri);

                                // A track marked downloaded whose file is gone, or whose storage
                                // is not mounted, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(mounted &&
                                            isCacheFilePresent(activity,
                                                cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheState.DOWNLOADED) {
                                    if (mounted &&
                                            isCacheFilePresent(activity,
                                                cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri,
                                            CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheState cacheState = cacheItem.state;

                                // Queued tracks start downloading when downloads are allowed, but
                                // only when the item is downloadable and not a live stream.
                                if (downloadAllowed &&
                                        cacheState ==
                                        CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING ||
                                              cacheState == CacheState.STREAMING) &&
                                             (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(trackUri,
                                        CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's status follows the player whether or not it
                            // already had a cache entry: streaming, playing or paused. A stopped
                            // player leaves its status as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri,
                                            CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri,
                                            CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri,
                                        CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getTrack(i);

                        if (item != null) {
                            String trackUri = item.uri;

                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(trackUri);

                                if (cacheItem.downloaded) {
                                    if (!(mounted &&
                                            isCacheFilePresent(activity,
                                                cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheState.DOWNLOADED) {
                                    if (mounted &&
                                            isCacheFilePresent(activity,
                                                cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri,
                                            CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list redraws only for a pass that finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for a track and wraps it in the listening_to string. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; album "A", no
     * artist, year "2001" gives "Song (A, 2001)".
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            boolean hasAlbum = item.album != null &&
                item.album.length() > 0;
            boolean hasArtist = item.artist != null &&
                item.artist.length() > 0;
            boolean hasYear = item.year != null &&
                item.year.length() > 0;

            trackDescription = item.title;

            // Parentheses are added only when at least one of album, artist and year is non-empty,
            // and the present ones are joined with ", " in that order.
            if (hasAlbum || hasArtist || hasYear) {
                trackDescription += " (";
                if (hasAlbum) {
                    trackDescription += item.album;
                    if (hasArtist) {
                        trackDescription += ", " + item.artist;
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    } else {
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    }
                } else {
                    if (hasArtist) {
                        trackDescription += item.artist;
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    } else {
                        if (hasYear) {
                            trackDescription += item.year;
                        }
                    }
                }
                trackDescription += ")";
            }

            // A shareable uri is appended after a space, as in "Song (Band) <uri>".
            if (item.hasShareableUri()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += item.uri;
            }
        } else if (item != null &&
                   item.uri != null &&
                   item.uri.length() > 0) {
            trackDescription = item.uri;
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * type is the sound kind (1, 2 or 3) and position is the track index. Both are stored before
     * asking, because the answer arrives later in onRequestPermissionsResult. That method takes
     * the kind from the request code and the track from pendingRequestPosition. When the
     * permission is already granted, the sound is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestPosition = position;

        // Not granted yet: the system is asked, and the answer comes back in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {
            // When an explanation is due, a confirm dialog shows first. OK sends the request with
            // pendingRequestCode as the request code, and Cancel, another button or backing out
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                                DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio469145.this,
                                        new String[]{
                                            android.Manifest.permission.
                                                WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                    break;

                                default: {
                                    pendingRequestCode = -1;
                                    pendingRequestPosition = -1;

                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestPosition = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, so the request goes out at once with the sound kind as
                // its request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.
                            WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Already granted: kinds 1, 2 and 3 map to the RingtoneManager ringtone, notification
            // and alarm types. Any other kind sets nothing, and the pending pair is cleared either
            // way.
            switch (type) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
          "com.music.millindgabasongs.Audio469145.PlaylistManager.action.LOAD",
          null, this, Audio469145_PlaylistManager.class);

        intent.putExtra(
            "com.music.millindgabasongs.PlaylistManager.extra.FILENAME",
            "Audio469145_playlist.json");
        intent.putExtra(
            "com.music.millindgabasongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);
    }

    /**
     * Fills the fields dialog 2 shows. Artist, album and year are always emptied here, so
     * refreshTrackInfoViews hides those rows; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String trackShoutcast;

        // The metadata is compared by reference with TrackMetadata.empty(), so only a result other
        // than that object fills the station block.
        if (metadata != null &&
                metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // The stream's own title is added below the track title after a blank line, as
            // "Station", empty line, "Now playing".
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle =
                    item.title + newline + newline + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The station block has five lines: online or offline from a non-zero status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackShoutcast = getString(
                (metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)) +
                newline + getString(
                    R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.uniqueListeners) +
                newline + getString(
                    R.string.metadata_peak_listeners, metadata.peakListeners) +
                newline + getString(
                    R.string.metadata_max_listeners, metadata.maxListeners) +
                newline + getString(
                    R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackShoutcast = "";
        }

        trackInfoShoutcast = trackShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The fetch state is cleared at once, and the dialog work is
     * posted to the handler's thread: close progress dialog 3, fill the fields, reset the scroll,
     * then open dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so the next info request builds it
                    // anew.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    clearTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The info dialog's views start at the top for the next track's info.
     */
    void clearTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary tint, and shuffle mode tints it with
     * the accent color.
     */
    private void updateShuffleIndicator(ShuffleMode update) {
        ImageButton shuffleButton =
            findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (update) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp)
                        );
                    shuffleButton.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                } break;

                case SHUFFLE: {
                    shuffleButton.setColorFilter(
                        accentColor,
                        PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp)
                        );
                    shuffleButton.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, stores it under
     * PLAYLIST_MODE and shows the toast. A local playlist is reshuffled when shuffle is turned on.
     */
    private void setShuffleMode(ShuffleMode update, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = update;

            if (update == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode. When shuffling, it takes a copy of the local
        // order if the sizes agree or if it has no tracks; otherwise it shuffles on its own.
        // Example: local order over 10 tracks, service with 10 tracks, copied; service with 12
        // tracks, reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = update;
            if (update == ShuffleMode.SHUFFLE) {
                boolean matches = false;

                if (playlist != null &&
                        playlist.shuffleOrder != null) {
                    if ((servicePlaylist.tracks == null ||
                            servicePlaylist.tracks.size() == 0) ||
                        playlist.shuffleOrder.size() == servicePlaylist.tracks.size()) {

                        // Keep the service's shuffle order in step with ours.
                        servicePlaylist.shuffleOrder =
                        new ArrayList<>(playlist.shuffleOrder);

                        matches = true;
                    }
                }

                if (!matches) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(update);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", update.name());
                // commit writes the preference synchronously, so the next getShuffleMode reads the
                // new value.
                editor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK shows the repeat-one icon in the
     * accent tint, and ALL_TRACKS shows the repeat icon in the accent tint.
     */
    private void updateRepeatIndicator(RepeatMode update) {
        ImageView repeatIndicator = findViewById(
            R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (update) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                        );
                    repeatIndicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                } break;

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp)
                        );
                    repeatIndicator.setColorFilter(
                        accentColor,
                        PorterDuff.Mode.SRC_IN);
                } break;

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                        );
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(
                            this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                        accentColor,
                        PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp)
                        );
                    repeatIndicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * it under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(RepeatMode update, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(update);
        }

        if (playlist != null) {
            playlist.repeatMode = update;
        }

        updateRepeatIndicator(update);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", update.name());
                editor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by the which argument; backing
     * out of the dialog goes to the cancel handler.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist, so playback of another playlist leaves play showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache file name is relative to the cache service's directory. With no bound service, or a
     * null or empty name, the file counts as absent.
     */
    static boolean isCacheFilePresent(Audio469145 activity, String fileName) {
        return activity.audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(activity.audioCacheService.getCacheDirectory(),
                fileName).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri passes.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null &&
            !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair and asks whether to open the system screen for changing system
     * settings for this package. Its result returns to onActivityResult with request code 50,
     * which then continues to the storage step.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestPosition = position;

        showConfirmDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.music.millindgabasongs"));
                        startActivityForResult(intent, 50);
                        break;

                    default: {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    } break;
                }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over which track is current. The
     * service keeps its own playlist when it is a different playlist from the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist just takes the new one below.
            if (servicePlaylist != null) {
                Playlist.prepare();

                Playlist current = playlist;
                boolean same = true;

                // The service's playlist counts as the same as the activity's when it is the same
                // object or when all ten listed fields are equal.
                if (current != servicePlaylist) {
                    // A missing activity playlist counts as different.
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.type, current.type)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.name, current.name)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.options, current.options)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.tracks, current.tracks)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // Only a changed playlist needs its current track looked up.
                if (!same) {
                    // The service plays some other playlist, so it is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the track the
                    // service is playing. Otherwise the track is searched in the new list by
                    // equals, then by uri ignoring case. Example: the service plays "b.mp3" and
                    // the new list holds it at index 2, so index 2 becomes current.
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getTrack(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                int count = newPlaylist.tracks.size();

                                for (int j = 0; j < count; j++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(j))) {
                                        trackIndex = j;
                                        break;
                                    }
                                }
                            }

                            if (trackIndex == -1) {
                                String trackPath = currentItem.uri;

                                if (newPlaylist.tracks != null && trackPath != null) {
                                    int count = newPlaylist.tracks.size();

                                    for (int j = 0; j < count; j++) {
                                        if (trackPath.equalsIgnoreCase(newPlaylist.tracks.get(j).uri)) {
                                            trackIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A track that was not found (-1) leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied so the new playlist reports what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A palette of -1 means none was given. The accent then comes from the toolbar theme's text
     * color when that theme attribute is set, and otherwise keeps its previous value.
     */
    private void applyThemeColors(int palette) {
        if (palette == -1) {
            int toolbarTheme =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                palette =
                    ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(
                            this,
                                toolbarTheme));
                accentColor = palette;
            }
        } else {
            accentColor = palette;
        }

        // The secondary color equals the accent unless a toolbar theme exists, in which case it is
        // derived from the accent by ThemeUtils.getSecondaryTextColor.
        secondaryColor = accentColor;

        int toolbarTheme =
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(
                    this,
                        toolbarTheme),
                accentColor);
        }

        // Play, pause, prev, next, the title and both time labels use the accent; the two mode
        // indicators use the secondary color until updateShuffleIndicator or updateRepeatIndicator
        // tints an active mode.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTitle = findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(accentColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * telephony when a ringtone is asked for. The first failure shows a long toast; passing all
     * starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int requestedType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem soundItem = null;

                if (playlist.isValidIndex(position)) {
                    soundItem = playlist.getTrack(position);
                }

                if (soundItem != null) {
                    if (soundItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(requestedType)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        if (!hasTelephony() && requestedType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        } else {
                            Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                "com.music.millindgabasongs.SetRingtoneService.AUDIO_ITEM",
                                soundItem);
                            ringtoneIntent.putExtra(
                                "com.music.millindgabasongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            ringtoneIntent.putExtra(
                                "com.music.millindgabasongs.SetRingtoneService.RINGTONE_TYPE",
                                requestedType);

                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(requestedType)),
                Toast.LENGTH_LONG)
                .show();
            }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes the track current and asks the service to play it by index. Nothing is sent when the
     * adapter has no item at that index or no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so the index refers to the list as displayed.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

                intent.putExtra(
                    "com.music.millindgabasongs.extra.TRACK_INDEX",
                    trackIndex);
                startService(intent);

                // Clearing titleView makes refreshPlayerUi take the service's now-playing text as
                // the title.
                titleView = null;

                // After an unbind in onStop the connection is re-made with the same intent; when
                // still bound, the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name. Any other value throws
     * IllegalArgumentException, and the callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int typeResourceId = -1;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeResourceId = R.string.ringtone;
            } break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResourceId = R.string.notification_sound;
            } break;

            case RingtoneManager.TYPE_ALARM: {
                typeResourceId = R.string.alarm_sound;
            } break;

            default: {
                throw new IllegalArgumentException("Invalid type: " +
                    soundType);
            }
        }

        return getString(typeResourceId);
    }

    /**
     * statusText is updated even when the view is missing, so refreshPlayerUi and the broadcast
     * handlers can compare against it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the playlist manager. The
     * shell playlist, carrying the id, modes and class name, travels in the manager's shared slot.
     * The result comes back as PLAYLIST_EXPANDED or ERROR broadcasts, which hide the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
          "com.music.millindgabasongs.Audio469145.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Audio469145_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);

        // Same id as the playlist built in onCreate.
        playlistBuilder.id =
            "Audio469145/playlist_0";
        playlistBuilder.type =
            Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode =
            getShuffleMode();
        playlistBuilder.repeatMode =
            getRepeatMode();
        playlistBuilder.className =
            getClass().getName();

        Audio469145_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio469145_track_files);
        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio469145_track_titles);
        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio469145_track_descriptions);
        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio469145_track_types);
        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.FILENAME",
            "Audio469145_playlist.json");
        // The manager is asked to save the expanded playlist to the same file that loadPlaylist
        // reads.
        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        showRefreshIcon();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, and then runs a pending
     * auto-play or refresh start.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing is not cut off. autoPlayTrack is cleared
                // even when nothing starts.
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No refresh is pending, so nothing starts.
                if (!refreshPending) {
                    return;
                }

                boolean isCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Mode preferences sit in one named file, apart from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.music.millindgabasongs.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Since loadSavedRepeatMode falls back to OFF when the key is absent, the
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, the service, and
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeatModeName = prefs.getString(
                "REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // RepeatMode.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // ShuffleMode.
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = 0;

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * player state and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as this activity, by
     * isSamePlaylist; many controls act on the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs a runtime grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
     * telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);

        if (telephonyManager != null &&
                telephonyManager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Schedules the first tick after the timer's interval; the running flag keeps repeated calls
     * from posting it twice.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Unlike the cache pass, read-only storage does not count, because a sound file is written
     * here.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            return true;
        }

        return false;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the request
     * stays in progressRunning for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up on each call, and
     * without it nothing changes.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active state: a connected service playing this playlist.
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position can be read only from a prepared service; otherwise the
                // bar sits at 0 and is still enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet or it still shows
                    // no_track, so a newer broadcast title is not overwritten.
                    if (titleView == null ||
                        statusText == null ||
                            statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition =
                        audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(
                            currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(
                            duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only when the service plays this playlist;
                    // otherwise the label just follows the thumb.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: zeros, the no_track title, blinking off and a redraw, so no row
                // stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkTimer();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the shared file. The playlist is
     * placed in the manager's shared slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
          "com.music.millindgabasongs.Audio469145.PlaylistManager.action.SAVE",
          null, this, Audio469145_PlaylistManager.class);

        intent.putExtra("com.music.millindgabasongs.PlaylistManager.extra.FILENAME",
            "Audio469145_playlist.json");

        Audio469145_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(
            getShuffleMode());
        updateRepeatIndicator(
            getRepeatMode());
    }

    /**
     * Stops the timer and forces the time label visible, so a tick that hid it does not leave it
     * hidden. Nothing happens before the label has been found.
     */
    private void stopBlinkTimer() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position is played.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected decodes. Groups: 6 info, 1 ringtone (only on devices with telephony),
     * 2 notification, 3 alarm, 4 share. An invalid position adds nothing.
     */
    @Override
    public final void populateContextMenu(
            ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getTrack(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
            R.string.Audio469145_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent classes come from the same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
            getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
            this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system-settings screen. With the grant and a pending
     * pair, the flow moves on to the storage step; without the grant the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingRequestPosition != -1) {
                    requestStoragePermission(
                        pendingRequestCode,
                            pendingRequestPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resends the whole playlist and asks for its current index with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra(
                        "com.music.millindgabasongs.extra.TRACK_INDEX",
                        trackIndex);
                    intent.putExtra(
                        "com.music.millindgabasongs.extra.PLAYER_TYPE",
                        0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist. Otherwise the
                // local current index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == ShuffleMode.
                        SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's group id picks the action and its item id is the track position. An id of -1
     * and unknown groups go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info.
            case 6: {
                // The info fetch itself starts in onPrepareDialog when dialog 3 is shown.
                if (playlist != null) {
                    AudioItem infoItem =
                        playlist.getTrack(itemId);

                    if (infoItem != null) {
                        gettingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
            } break;

            // Ringtone, notification and alarm follow one path: the system-settings grant first
            // when missing, then the storage permission, then setAsSound.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            } break;

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            } break;

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            } break;

            case 4: {
                if (shareEnabled) {
                    // The share text comes from describeTrack, with the activity title as fallback
                    // when it is empty.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getTrack(itemId);

                        if (shareItem != null) {
                            String titleText = describeTrack(shareItem);

                            if (titleText.length() == 0) {
                                titleText = getString(
                                        R.string.listening_to,
                                        ActivityTitles.getTitle(this,
                                            activityIndex));
                            }
                            intent =
                                new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;

            // Download the track and play it when the download is done.
            case 11: {
                if (playlist != null) {
                    AudioItem autoCacheItem = playlist.getTrack(itemId);

                    if (autoCacheItem != null &&
                            autoCacheItem.isDownloadable() && !autoCacheItem.type.isLiveStream()) {
                        // A fresh request code keeps this pending intent from matching an earlier
                        // one, since pending intents with the same code and an equal intent are
                        // reused.
                        int requestCode =
                            RequestCodeGenerator.next();

                        String trackTitle =
                            autoCacheItem.title;

                        // The play intent names the track, the playlist id and the manager's
                        // action prefix. A pending intent that reloads the playlist file is
                        // attached, so the play can run after this screen is gone.
                        Intent intent = new Intent(
                            "com.music.millindgabasongs.audio.action.PLAY", null, this,
                            AudioService.class);

                        intent.putExtra(
                            "com.music.millindgabasongs.extra.TRACK_INDEX",
                            itemId);
                        intent.putExtra(
                            "com.music.millindgabasongs.extra.PLAYER_TYPE",
                            0);

                        if (playlist != null) {
                            intent.putExtra(
                                "com.music.millindgabasongs.extra.PLAYLIST_ID",
                                playlist.id);
                        }

                        intent.putExtra(
                            "com.music.millindgabasongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio469145_PlaylistManager.getActionPrefix());

                        if (trackTitle != null &&
                                !trackTitle.isEmpty()) {
                            intent.putExtra(
                                "com.music.millindgabasongs.extra.TITLE",
                                trackTitle);
                        }
                        Intent loadIntent =
                            Audio469145_PlaylistManager.createLoadIntent(this,
                                "Audio469145_playlist.json");
                        intent.putExtra(
                            "com.music.millindgabasongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with the autoplay pending intent in its extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(autoCacheItem.uri,
                                    false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.music.millindgabasongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra(
                                    "com.music.millindgabasongs.extra.FROM_URI",
                                    autoCacheItem.uri);
                                cacheIntent.putExtra(
                                    "com.music.millindgabasongs.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.music.millindgabasongs.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
            } break;

            // Download.
            case 12: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getTrack(itemId);

                    // Only downloadable, non-live tracks are queued, either directly or through a
                    // started intent with autoplay off.
                    if (downloadItem != null &&
                            downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                "com.music.millindgabasongs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra(
                                "com.music.millindgabasongs.extra.FROM_URI",
                                downloadItem.uri);
                            intent.putExtra(
                                "com.music.millindgabasongs.extra.AUTOPLAY",
                                false);

                            startService(intent);
                        } else {
                            audioCacheService.downloadIfNeeded(downloadItem.uri);
                        }
                    }
                }
            } break;

            // Cancel a queued or running download.
            case 13: {
                // A cancel needs the bound cache service's map and is sent to FileDownloader only
                // for a queued or downloading track. The timestamp and the current cache file name
                // go with it.
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem cancelItem = playlist.getTrack(itemId);

                    if (cancelItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String trackUri = cancelItem.uri;

                        if (cacheService.cacheMap != null &&
                                trackUri != null &&
                                trackUri.length() > 0) {
                            CacheState state = cacheService.cacheMap.getState(trackUri);

                            if (state == CacheState.QUEUED ||
                                    state == CacheState.DOWNLOADING) {
                                Intent intent = new Intent(
                                    "com.music.millindgabasongs.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(),
                                    FileDownloader.class);
                                intent.putExtra(
                                    "com.music.millindgabasongs.extra.FROM_URI",
                                    trackUri);
                                intent.putExtra(
                                    "com.music.millindgabasongs.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                intent.putExtra(
                                    "com.music.millindgabasongs.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFile);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
            } break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);
            } break;

            // Pause.
            case 16: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
            } break;

            // Stop.
            case 17: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
            } break;

            // Rewind to the start of the track.
            case 18: {
                // Rewinding the playing track seeks the service to 0 and clears its stored
                // progress. For any other track only the stored progress in the cache is cleared.
                // The list redraws when anything changed.
                if (audioService != null && playlist != null) {
                    boolean cacheUpdated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getTrackUri(itemId), 0);
                        }
                        cacheUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        cacheUpdated = true;
                    }

                    if (cacheUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // Delete the downloaded file.
            case 19: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getTrack(itemId);

                    if (deleteItem != null) {
                        // Without a bound cache service the delete goes through a started intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                              "com.music.millindgabasongs.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
        
                            intent.putExtra(
                                "com.music.millindgabasongs.extra.FROM_URI",
                                deleteItem.uri);

                            startService(intent);
                        } else {
                            audioCacheService.delete(deleteItem.uri);
                        }
                    }
                }
            } break;

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen, restores the track-info state, and gets the playlist. It is built from
     * resources when it is not expandable, loaded from file when it is, or left to arrive by
     * broadcast while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469145_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            findViewById(
                R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
            findViewById(
                R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityIndex becomes the position where package name plus "." plus the entry equals
        // this class's name; with no match it stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources()
                .getStringArray(R.array.activity_000_classes);
            String activityClassName =
                getClass().getName();
            String activityPackagePrefix =
                getPackageName() + ".";

            activityIndex = -1;
            for (int i = 0, c = activityClasses.length; i < c; i++) {
                if (activityClassName.equals(
                        activityPackagePrefix +
                        activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean shouldShowTrackInfo = false;

        // These keys must match those written in onSaveInstanceState; a pending fetch item also
        // reopens the info flow.
        if (savedInstanceState != null) {
            showingTrackInfo =
                shouldShowTrackInfo =
                    savedInstanceState.getBoolean(
                        "ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            gettingTrackItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                shouldShowTrackInfo = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // A fresh screen starts with no pending refresh start.
        refreshPending = false;

        // While the manager is loading or expanding, no load is sent; the playlist comes with its
        // broadcast. The flags are set only on a fresh start, since a restore already set them.
        if (Audio469145_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction =
                    playlistExpandable =
                        Playlist.isExpandable(this);
            }

            if (Audio469145_PlaylistManager.isExpanding(
                    this)) {
                showRefreshIcon();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(this);

            // A playlist built directly from the four resource arrays, in the same files, titles,
            // descriptions and types order that expandPlaylist passes.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(
                        this);

                playlistBuilder.id =
                    "Audio469145/" +
                    "playlist_0";
                playlistBuilder.sourceType =
                    Playlist.PlaylistBuilder.
                        PlaylistSourceType.RESOURCE_ARRAYS;

                Resources resources = getResources();

                playlistBuilder.setTracks(
                    resources.getStringArray(R.array.Audio469145_track_files),
                        resources.getStringArray(R.array.Audio469145_track_titles),
                        resources.getStringArray(R.array.Audio469145_track_descriptions),
                        resources.getStringArray(R.array.Audio469145_track_types));

                playlistBuilder.type =
                    Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.shuffleMode =
                    getShuffleMode();
                playlistBuilder.repeatMode =
                    getRepeatMode();
                playlistBuilder.className =
                    getClass().getName();

                playlist = playlistBuilder.build();

                refreshAdapter();
            } else {
                // An expandable playlist is loaded from its file; the max age is 0 when track info
                // is to be shown and one day otherwise.
                needRefreshAction = true;
                loadPlaylist(
                    showingTrackInfo || shouldShowTrackInfo ?
                        0L : DateUtils.DAY_IN_MILLIS);
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Colors come from the theme until onToolbarSwatchReady supplies a palette.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the progress dialog for a fetch, and dialog 2 shows the track info. Its view is
     * kept in trackInfoView for refreshTrackInfoViews and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a fetch running cancels it and removes dialog 3 so it is
                        // rebuilt next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            } break;

            case 2: {
                // Inflated without a parent because the dialog takes it as its content view.
                trackInfoView = LayoutInflater.from(Audio469145.this).
                    inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

                builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing dialog 2 either way clears the flag, so it is not
                                // reshown after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar with its icon. The refresh item stays only when
     * needRefreshAction is set, and is remembered so a spinner requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
            R.menu.audio_list_options_menu,
            menu);

        if (!shareOptionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshIcon();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A running fetch is cancelled so its result is not delivered after this point; the service
     * reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;

        // Refresh saves the scroll position and rebuilds the playlist from resources.
        switch (itemId) {
            case R.id.refresh: {
                result = true;
                saveListPosition();
                expandPlaylist();
            } break;

            case R.id.stop: {
                result = true;

                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } break;

            case R.id.share: {
                String titleText = "";

                // With a prepared service the text is listening_to plus the now-playing text,
                // unless that is the no_track string, followed by the current item's shareable
                // uri. Without one, the local current track is described, and the activity title
                // fills in when all else is empty.
                if (audioService != null && audioService.isPrepared()) {
                    String title =
                        audioService.getNowPlayingText();

                    if (title != null &&
                            title.length() > 0 &&
                         !title.equals(
                                getString(R.string.no_track))) {
                            titleText = getString(
                                R.string.listening_to,
                                    title);
                    }

                    AudioItem currentItem =
                        audioService.getCurrentItem();

                    if (currentItem != null &&
                            currentItem.hasShareableUri()) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentTrack();

                    titleText = describeTrack(currentItem);
                }

                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(Audio469145.this, activityIndex));
                }
                Intent intent =
                    new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);

                startActivity(intent);

                result = true;
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(Audio469145.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
                result = true;
            } break;

            // The shuffle entries return false, so the superclass also sees the item; the repeat
            // entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on each pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 shows the track info fields, and dialog 3 fetches them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                prepareTrackInfoDialog();
            } break;

            case 3: {
                AudioItem item = gettingTrackItem;

                // The chosen item is gone, for example after recreation; the removal is posted so
                // it runs after the dialog has been shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams fetch station info only when their uri differs from lastBadHtml;
                // otherwise the info shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackItem = item;

                        ShoutcastFetchTask fetchTask =
                            new ShoutcastFetchTask(
                                new StationInfoCallback(this, item));

                        metadataTask = fetchTask;

                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackItem = item;

                    TrackInfoCallback callback =
                        new TagInfoCallback(this, item);

                    // Bundled assets are opened from the playlist folder when it is set. Example:
                    // folder "music" and uri "a.mp3" open "music/a.mp3". Other tracks are read
                    // from their uri by StreamFetchTask.
                    if (item.isAsset()) {
                        AssetFetchTask fetchTask =
                            new AssetFetchTask(
                                callback);
        
                        metadataTask = fetchTask;
        
                        try {
                            String fileName = item.uri;
        
                            String folder = playlist.folder;
        
                            if (folder != null &&
                                    !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
        
                            AssetFileDescriptor afd =
                                getAssets().openFd(fileName);
        
                            fetchTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // A failed open clears the fetch state, closes the progress dialog
                            // and says that the info could not be had.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        StreamFetchTask fetchTask =
                            new StreamFetchTask(
                                callback);
        
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                }
            } break;

            default: {
            }
        }
    }

    /**
     * Fills dialog 2 from the track info fields while the info is showing.
     */
    void prepareTrackInfoDialog() {
        if (!showingTrackInfo ||
                trackInfoView == null) {
            return;
        }

        refreshTrackInfoViews();
    }

    /**
     * Each row of dialog 2 and its heading are shown only when their text is non-empty. Nothing
     * happens before dialog 2 has made its view.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }

                TextView textView = trackInfoView.findViewById(
                    R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String trackTitle = (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));

                    textView.setText(trackTitle);
                }

                boolean trackHasArtist =
                    (trackInfoArtist != null &&
                     trackInfoArtist.length() > 0);

                View artistHeading =
                    trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistRow =
                    trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText =
                    trackInfoView.findViewById(
                        R.id.artist_text);

                if (trackHasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRow != null) {
                        artistRow.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRow != null) {
                        artistRow.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                boolean trackHasAlbum =
                    (trackInfoAlbum != null &&
                     trackInfoAlbum.length() > 0);

                View albumHeading =
                    trackInfoView.findViewById(
                        R.id.album_heading);
                View albumRow =
                    trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText =
                    trackInfoView.findViewById(
                        R.id.album_text);

                if (trackHasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRow != null) {
                        albumRow.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRow != null) {
                        albumRow.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                boolean trackHasYear =
                    (trackInfoYear != null &&
                     trackInfoYear.length() > 0);

                View yearHeading =
                    trackInfoView.findViewById(
                        R.id.year_heading);
                View yearRow =
                    trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearText =
                    trackInfoView.findViewById(
                        R.id.year_text);

                if (trackHasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRow != null) {
                        yearRow.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRow != null) {
                        yearRow.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                boolean trackHasShoutcast =
                    (trackInfoShoutcast != null &&
                     trackInfoShoutcast.length() > 0);

                View shoutcastHeading =
                    trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastRow =
                    trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText =
                    trackInfoView.findViewById(
                        R.id.shoutcast_text);

                if (trackHasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRow != null) {
                        shoutcastRow.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRow != null) {
                        shoutcastRow.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                boolean trackHasDescription =
                    (trackInfoDescription != null &&
                     trackInfoDescription.length() > 0);

                View descriptionHeading =
                    trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionRow =
                    trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText =
                    trackInfoView.findViewById(
                        R.id.description_text);

                if (trackHasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRow != null) {
                        descriptionRow.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it applies after the new description has been
                        // laid out; scrolling at once could be clipped to the old height.
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRow != null) {
                        descriptionRow.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; repeat defaults
     * to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu modeSubMenu = null;
        if (modeItem != null) {
            modeSubMenu = modeItem.getSubMenu();
        }

        if (modeSubMenu != null) {
            MenuItem item = null;
            ShuffleMode shuffleMode = getShuffleMode();
            int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;

            item = modeSubMenu.findItem(menuItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        modeSubMenu = null;

        if (modeItem != null) {
            modeSubMenu = modeItem.getSubMenu();
        }

        if (modeSubMenu != null) {
            MenuItem item = null;
            RepeatMode repeatMode = getRepeatMode();

            int menuItemId = R.id.repeat_mode_off;

            switch (repeatMode) {
                case ONE_TRACK: {
                    menuItemId = R.id.repeat_mode_single;
                } break;

                case ALL_TRACKS: {
                    menuItemId = R.id.repeat_mode_all;
                } break;

                default:
                    break;
            }

            item = modeSubMenu.findItem(menuItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission, and the track position is taken from
     * pendingRequestPosition. A denial does nothing, and the pending pair is cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, 
            String[] permissions, 
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestPosition,
                        RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestPosition,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestPosition,
                        RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * For an expandable playlist the manager's saved status decides: EXPANDED rebuilds from
     * resources, SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.reset();

            PlaylistStatus playlistStatus =
                Audio469145_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh state and the title. The keys must match those read
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is visible; otherwise no offset is
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless bound or a bind is in flight, starts and binds the cache service,
     * and registers the four receivers with the local broadcast manager. Each receiver is
     * registered only once, guarded by its null check.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
              "com.music.millindgabasongs.audio.action.START",
              null,
              this,
              AudioService.class);

            // Player type 0 is sent with the bind, as with every play intent from this screen.
            intent.putExtra(
                "com.music.millindgabasongs.extra.PLAYER_TYPE",
                0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent intent = new Intent(
              "com.music.millindgabasongs.AudioCache.action.START",
              null,
              this,
              AudioCacheService.class);

            // Started as well as bound, so the service and its downloads outlive this screen.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.music.millindgabasongs.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.music.millindgabasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.music.millindgabasongs.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.music.millindgabasongs.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.music.millindgabasongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.music.millindgabasongs.AudioCache.broadcast.LOADED");
            filter.addAction(
                "com.music.millindgabasongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "com.music.millindgabasongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                "com.music.millindgabasongs.AudioCache.broadcast.DELETED");
            filter.addAction(
                "com.music.millindgabasongs.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                "com.music.millindgabasongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.music.millindgabasongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.music.millindgabasongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(
                setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction(
                "com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction(
                "com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction(
                "com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction(
                "com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(
                playlistManagerReceiver, filter);
        }

        // The controls are redrawn now, because a bind may already be complete or may take a
        // while.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager reports it already SAVED, stops the cache
     * pass, unbinds and unregisters everything, and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                Audio469145_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache connection is unbound only when connected; its started service keeps running.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * A primary palette other than -1 paints the music controls, and the title palette re-tints
     * the controls, with -1 meaning take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryPalette, int titlePalette) {
        if (primaryPalette != -1) {
            toolbarColor = primaryPalette;

            LinearLayout musicControls =
                findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titlePalette);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction =
                    intent.getAction();

            if ("com.music.millindgabasongs.SetRingtoneService.RINGTONE_SET".equals(
                        intentAction)) {
            } else if ("com.music.millindgabasongs.SetRingtoneService.ERROR".equals(
                        intentAction)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded or expanded playlists replace the local one, keep the
     * saved modes and are synced to the service. A missing saved playlist triggers an expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction =
                    intent.getAction();

            if ("com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                        intentAction)) {
                boolean isCurrentPlaylist = false;

                // Checked before the playlist is replaced: the new one goes to the service only if
                // the service has none or holds this activity's previous playlist.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = true;
                }

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio469145_PlaylistManager.getSharedPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The saved preference modes override whatever modes the loaded playlist
                    // carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    startCacheUpdate();

                    updateModeIndicators();

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this playlist makes the time label blink.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                AudioService.PlayerState.Paused) {
                        startBlinkTimer();
                    }
                }
            } else if ("com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                        intentAction)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                        intentAction)) {
                boolean isCurrentPlaylist = false;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = true;
                }

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio469145_PlaylistManager.getSharedPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    startCacheUpdate();

                    updateModeIndicators();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a playlist came back.
                hideRefreshIcon();
            } else if ("com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                        intentAction)) {
            } else if ("com.music.millindgabasongs.Audio469145.PlaylistManager.broadcast.ERROR".equals(
                        intentAction)) {
                String status =
                    intent.getStringExtra("com.music.millindgabasongs.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshIcon();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast redraws the list, and a loaded map gets the background repair pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.music.millindgabasongs.AudioCache.broadcast.LOADED".equals(
                        intent.getAction())) {
                startCacheUpdate();
            }

            // Any cache event may change a row's download or play status, so the whole list
            // redraws.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction =
                    intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.music.millindgabasongs.broadcast.STATE_CHANGED".equals(
                        intentAction)) {
                String stateValue =
                    intent.getStringExtra(
                        "com.music.millindgabasongs.extra.STATE");

                switch (AudioService.PlayerState.valueOf(
                        stateValue)) {
                    // Preparing shows the new title and the pause button and resets time and
                    // progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(
                                audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    } break;

                    // Stopped resets the controls and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinkTimer();

                        if (statusText != null &&
                                !statusText.equals(
                                    getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;

                    // Playing redraws everything from the service, which also restarts the
                    // progress updater.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                    } break;

                    // Paused shows play and makes the time label blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                    } break;

                    default:
                        break;
                }
                // Each state change redraws the list so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.millindgabasongs.broadcast.POSITION_CHANGED".equals(
                        intentAction)) {
                if (seekBar != null) {
                    // The broadcast position goes to the seek bar and label; a missing extra
                    // counts as 0.
                    int position = intent.getIntExtra(
                        "com.music.millindgabasongs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(
                        TimeFormatter.format(position));
                }
            } else if ("com.music.millindgabasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        intentAction)) {
                String nowPlayingText =
                    intent.getStringExtra(
                        "com.music.millindgabasongs.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // player is stopped and a real title is showing is turned into a blank title
                // instead.
                if (nowPlayingText != null &&
                        nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() ==
                                AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText =
                        getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.music.millindgabasongs.broadcast.TRACK_CHANGED".equals(
                        intentAction)) {
            } else if ("com.music.millindgabasongs.broadcast.ERROR".equals(
                        intentAction)) {
                String error =
                    intent.getStringExtra(
                        "com.music.millindgabasongs.extra.ERROR_MESSAGE");

                // An error message replaces the title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
