/*
 * Intents reach onStartCommand, which turns them into calls to play, startTrack or stop.
 * startTrack sets up the one MediaPlayer, picks its source and calls prepareAsync; the prepared,
 * completion and error listeners carry playback on from there. Every state change goes through
 * setState, which copies the state into the held playlist and broadcasts it with the player type,
 * so screens and the playlist agree. A PLAY for a playlist not held parks its id and index in the
 * pending fields until onPlaylistLoaded posts that playlist back to the main thread.
 */
package com.music.millindgabasongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.music.millindgabasongs.Playlist.RepeatMode;
import com.music.millindgabasongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind to it for its state and send
 * it the ACTION_ intents; it reports back through local broadcasts. A file in the app is played
 * from the assets, a track the cache holds as downloaded from its cached file, and anything else
 * is streamed from its address.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from startTrack until onPrepared; a pause during that time turns it into
     * Paused while prepared stays false.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Actions answered in onStartCommand; the getters below hand them to callers that build the
     * intents.
     */
    private static final String ACTION_BASE = "com.music.millindgabasongs.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    /**
     * Actions of the local broadcasts to screens, each built by newBroadcast with the default
     * category.
     */
    private static final String BROADCAST_BASE = "com.music.millindgabasongs.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extra keys; PLAYER_TYPE is read from PLAY and bind intents and echoed on every state
     * broadcast.
     */
    private static final String EXTRA_BASE = "com.music.millindgabasongs.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    /**
     * Name given to AudioCacheService.getCacheMap to learn which tracks are downloaded and where
     * their files are.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's static hooks.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds, when continuePlayback is set.
     */
    public int startPosition;
    /**
     * Read and cleared by onPrepared together with startPosition, so a resume position applies to
     * the next prepared track only.
     */
    private boolean continuePlayback;

    /**
     * Main-thread handler; onPlaylistLoaded posts through it so takePendingPlaylist runs on the
     * same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Created by the first startTrack and reused after reset for later tracks; null before that
     * and after onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    /**
     * The track last handed to the player; play compares the asked track with it to decide between
     * resuming and restarting.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set by onPrepared and cleared whenever the player is reset; position, duration, seek, pause
     * and start are only asked of the player while it is true.
     */
    private boolean prepared;
    /**
     * Set by startTrack when neither the assets nor the cache hold the track.
     */
    private boolean streaming;
    /**
     * Last player type from a PLAY or bind intent; a missing extra keeps the previous value.
     */
    private int playerType;

    /**
     * A PLAY for a playlist this service does not hold waits here until the playlist manager
     * hands that playlist over.
     */
    private String pendingPlaylistId;
    /**
     * Track index to play once the pending playlist arrives.
     */
    private int pendingTrackIndex;

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist file. A
     * service waiting for that playlist takes it and plays the track it was asked for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local because onDestroy can clear instance between the check and the
        // post.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            // The manager calls from a worker thread, so the handoff is posted to the main thread;
            // a playlist no one waits for is dropped in takePendingPlaylist.
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager when it has expanded a playlist; a service waiting for that
     * playlist takes it as onPlaylistLoaded does.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track comes from its address rather than the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The current track's title, or its address when it has none; "" with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /**
     * In milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // prepared is false whenever the player is unset, reset or still preparing, so the player
        // is only asked once it holds a prepared track.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, or -1 when no track is prepared or the player knows no length.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Nothing is sent for an unprepared track; the broadcast carries the requested
            // position, not where the player lands.
            mediaPlayer.seekTo(position);

            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static playlist hooks can reach this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have taken the slot, and it is left in place.
        if (instance == this) {
            instance = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can set the player type, so state broadcasts carry it even before any PLAY.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index, PLAY asks for the playlist's current index, or 0 with no playlist;
            // play then resumes that track if it is already in the player.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX,
                playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A request for another playlist asks the playlist manager to load it first.
            if (playlistId != null &&
                    (playlist == null || !playlistId.equals(playlist.id))) {
                // The request is stored rather than played; a later PLAY for another playlist
                // overwrites it, so only the newest request is kept.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;

                PendingIntent loadIntent =
                    intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                // With no load intent nothing asks for the playlist, and the request waits until
                // some load reports that id.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent will never deliver the playlist, so the waiting
                        // request is dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A track still preparing is paused too; onPrepared then leaves it paused.
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                // Only a prepared player is paused; an unprepared one just gets the Paused state,
                // which onPrepared respects.
                if (prepared) {
                    mediaPlayer.pause();
                }
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous and next move the playlist's current index themselves; -1 means no
                // track in that direction, and playback is left as it is.
                int trackIndex = playlist.previous();
                if (trackIndex != -1) {
                    startTrack(trackIndex);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL makes repeat ONE_TRACK move on rather than hold the track.
                int trackIndex = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (trackIndex != -1) {
                    startTrack(trackIndex);
                }
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service until a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

    private void takePendingPlaylist(Playlist loaded) {
        // A playlist with another id, or one arriving when nothing waits, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        }
    }

    /**
     * A paused track resumes and a track already playing or preparing goes on; any other track
     * starts from its beginning. An index that names no track starts the first one in playing
     * order.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }

        // Example: with three tracks, index 5 sets the current index to -1, so next(MANUAL) begins
        // at order position 0, which is track 0 in SEQUENTIAL or shuffleOrder[0] in SHUFFLE.
        if (!playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(-1);
            trackIndex = playlist.next(Playlist.AdvanceReason.MANUAL);
        }

        // When the asked track is already in a player that is not stopped, only the index is
        // synced; Playing and Preparing go on untouched.
        if (state != PlayerState.Stopped &&
                AudioItem.isSameTrack(playlist.getTrack(trackIndex), currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (state == PlayerState.Paused) {
                // A track paused while it prepared goes back to preparing and starts when ready.
                if (prepared) {
                    mediaPlayer.start();
                }
                setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
            }
        } else {
            startTrack(trackIndex);
        }
    }

    /**
     * Every change of track goes through here; an index with no track stops playback.
     */
    private void startTrack(int trackIndex) {
        AudioItem item = playlist.getTrack(trackIndex);

        if (item == null) {
            stop();
            return;
        }

        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        // Cleared before reset so nothing asks the player for its position while the new source
        // loads.
        prepared = false;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Listeners are attached only when the player is created; later tracks reuse the same
            // player after reset.
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
        } else {
            mediaPlayer.reset();
        }

        // Track and text broadcasts go out before Preparing, so screens hold the new title when
        // the state changes.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        setState(PlayerState.Preparing);

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            // Cleared first so that only the address branch below marks the track as streaming.
            streaming = false;

            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an empty
                // or missing folder opens "a.mp3".
                String path = folder != null && folder.length() > 0 ?
                    folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned, so it is closed
                // straight away.
                afd.close();
            } else if (cacheMap != null && cacheMap.isDownloaded(item.uri) &&
                    new File(cacheMap.getPath(item.uri)).exists()) {
                // A cache entry counts only while its file is still on disk; otherwise the track
                // is streamed.
                mediaPlayer.setDataSource(cacheMap.getPath(item.uri));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparing runs in the background; preparedListener starts playback and errorListener
            // reports failure.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops playback and reports the track, with no
            // retry.
            reportError();
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        setState(PlayerState.Stopped);
    }

    /**
     * Stops, then reports the failed track; the error comes last so the screen keeps its text.
     */
    private void reportError() {
        String title = getNowPlayingText();
        stop();

        Intent intent = newBroadcast(BROADCAST_ERROR);
        // The message is the error_playing_track string with the title filled in, or the address
        // when the track has none.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its holders see the player state; a playlist swapped
            // in later keeps its own value until the next change.
            playlist.playerState = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state is sent as its enum name, for example "Paused".
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private final MediaPlayer.OnPreparedListener preparedListener =
        new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer player) {
            prepared = true;
            // Example: startPosition 42000 with continuePlayback set seeks 42 s in before
            // starting; either field alone does nothing, and both are cleared for the next track.
            if (continuePlayback && startPosition > 0) {
                player.seekTo(startPosition);
            }
            startPosition = 0;
            continuePlayback = false;
            // A pause that came during preparation leaves the track prepared but silent until PLAY
            // resumes it through play.
            if (state != PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        }
    };

    /**
     * At the end of a track the playlist picks the next one by its shuffle and repeat modes; with
     * none left, playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener =
        new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer player) {
            // END_OF_TRACK lets repeat ONE_TRACK return the same index, so that track is set up
            // again and restarts from its beginning.
            int trackIndex = playlist != null ?
                playlist.next(Playlist.AdvanceReason.END_OF_TRACK) : -1;

            if (trackIndex != -1) {
                startTrack(trackIndex);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener =
        new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer player, int what, int extra) {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            reportError();
            return true;
        }
    };
}
