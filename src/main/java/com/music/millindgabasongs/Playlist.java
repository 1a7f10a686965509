/*
 * AudioService reads and moves the current index through getTrack, setCurrentIndex, next and
 * previous. next and previous map the current index to a place in playing order, step that place,
 * then map back, with the repeat mode deciding what happens at either end. PlaylistBuilder makes
 * new playlists from resource arrays, and PlaylistLoader writes them to and reads them from JSON;
 * both carry a volatile state that another thread may set to CANCELLED. One random source, made
 * lazily by prepare, serves every playlist.
 */
package com.music.millindgabasongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the playback settings that go with it. The current index moves
 * through shuffleOrder when the shuffle mode is SHUFFLE and straight through the tracks otherwise.
 * Playlists are made by PlaylistBuilder, or read back from a file that PlaylistLoader wrote.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for it, or the track playing came to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        END_OF_TRACK
    }

    /**
     * Shared by all playlists and made once by prepare.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String options;
    public String source;
    public String details;
    public String image;
    public String category;
    public PlaylistType type;
    /**
     * The list order is the sequential playing order; positions in it are the track indexes used
     * everywhere else.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * shuffle makes it a fresh permutation of 0..size-1; it must hold every track index, or next
     * and previous skip the missing ones.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Not saved in the file; a playlist read back starts Stopped. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 until a track is chosen; next and previous treat it as a place before the first one.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Fields are taken from the loader's playlist by reference, so the tracks and shuffleOrder
        // lists are shared with it, and playerState stays Stopped.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        folder = p.folder;
        options = p.options;
        source = p.source;
        details = p.details;
        image = p.image;
        category = p.category;
        type = p.type;
        tracks = p.tracks;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        currentIndex = p.currentIndex;
    }

    /**
     * Makes the random source that shuffle uses ready.
     */
    public static synchronized void prepare() {
        // synchronized so two threads cannot each make their own source.
        if(random == null) {
            random = new Random();
        }
    }

    /**
     * Whether this app's playlist goes through the playlist manager (loaded from its file, else
     * expanded from the resource arrays and saved) rather than being built in onCreate.
     */
    public static boolean isExpandable(Context context) {
        return(context.getResources().getBoolean(R.bool.Audio469145_playlist_expandable));
    }

    public int size() {
        return(tracks == null ? 0 : tracks.size());
    }

    public boolean isValidIndex(int index) {
        return(index >= 0 && index < size());
    }

    /**
     * Returns null for an index outside the tracks.
     */
    public AudioItem getTrack(int index) {
        return(isValidIndex(index) ? tracks.get(index) : null);
    }

    public String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return(item != null ? item.uri : null);
    }

    public AudioItem getCurrentTrack() {
        return(getTrack(currentIndex));
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return(currentIndex == index);
    }

    /**
     * Playlists are the same when their ids are; nothing is the same as null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Example: two playlists whose ids are both null are the same.
        return(other != null && (id == null ? other.id == null : id.equals(other.id)));
    }

    /**
     * Moves to the next track in playing order. Repeat ONE_TRACK at the end of a track stays on
     * it; past the last track ALL_TRACKS wraps to the first, and the other modes return -1 and
     * leave the current index as it was. Returns the new current index or -1.
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if(count == 0) {
            return(-1);
        }
        // Only END_OF_TRACK holds the track; MANUAL moves on even in ONE_TRACK, and so does
        // END_OF_TRACK when no track is current.
        if(repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.END_OF_TRACK
                && isValidIndex(currentIndex)) {
            return(currentIndex);
        }
        // Example: SEQUENTIAL with 3 tracks and current 2 gives position 3, past the end, so OFF
        // returns -1 and ALL_TRACKS goes to track 0. In SHUFFLE with order [2,0,1] and current 2,
        // position 1 gives track 0.
        int position = orderPosition(currentIndex) + 1;
        if(position >= count) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return(-1);
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return(currentIndex);
    }

    /**
     * Moves to the track before the current one in playing order. Before the first track
     * ALL_TRACKS wraps to the last; the other modes return -1 and leave the index as it was.
     */
    public int previous() {
        int count = size();
        if(count == 0) {
            return(-1);
        }
        // With no current track the position is -2, which wraps to the last place under ALL_TRACKS
        // and gives -1 otherwise.
        int position = orderPosition(currentIndex) - 1;
        if(position < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return(-1);
            }
            position = count - 1;
        }
        currentIndex = trackAt(position);
        return(currentIndex);
    }

    /**
     * Makes a new random playing order of all the tracks.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = sequentialOrder(size());
        // Only the order changes; currentIndex is kept, so the current track stays current at its
        // new place.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /* Place of a track in the playing order, -1 for no track. */
    private int orderPosition(int index) {
        if(!isValidIndex(index)) {
            return(-1);
        }
        // indexOf scans the list, so each step takes time in line with the track count.
        return(shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index);
    }

    private int trackAt(int position) {
        // position must lie in 0..count-1; next and previous wrap it before calling.
        return(shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position);
    }

    private static List<Integer> sequentialOrder(int count) {
        List<Integer> order = new ArrayList<>();
        for(int i = 0; i < count; i++) {
            order.add(i);
        }
        return(order);
    }

    /**
     * Keys here must match the ones fromJson reads; enums are stored by name, so reordering their
     * constants keeps old files readable.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject drops a key whose value is null, so fromJson finds such a key missing and
        // gets null back from optString.
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("options", options);
        json.put("source", source);
        json.put("details", details);
        json.put("image", image);
        json.put("category", category);
        json.put("type", type != null ? type.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray order = new JSONArray();
        for(Integer i : shuffleOrder) {
            order.put(i.intValue());
        }
        json.put("shuffleOrder", order);
        JSONArray items = new JSONArray();
        for(AudioItem item : tracks) {
            JSONObject t = new JSONObject();
            t.put("uri", item.uri);
            t.put("title", item.title);
            t.put("description", item.description);
            t.put("album", item.album);
            t.put("artist", item.artist);
            t.put("year", item.year);
            t.put("type", item.type.name());
            items.put(t);
        }
        json.put("tracks", items);
        return(json);
    }

    /* Missing keys and enum names that do not exist throw, so a broken file is refused whole. */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        // optString with a null fallback gives null for a missing key, matching the keys that
        // toJson dropped.
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", null);
        p.options = json.optString("options", null);
        p.source = json.optString("source", null);
        p.details = json.optString("details", null);
        p.image = json.optString("image", null);
        p.category = json.optString("category", null);
        String typeName = json.optString("type", null);
        p.type = typeName != null ? PlaylistType.valueOf(typeName) : null;
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // currentIndex is not checked against the tracks; getTrack returns null for one out of
        // range.
        p.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.getJSONArray("shuffleOrder");
        for(int i = 0; i < order.length(); i++) {
            p.shuffleOrder.add(order.getInt(i));
        }
        JSONArray items = json.getJSONArray("tracks");
        for(int i = 0; i < items.length(); i++) {
            JSONObject t = items.getJSONObject(i);
            AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                    t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
            item.album = t.optString("album", null);
            item.artist = t.optString("artist", null);
            item.year = t.optString("year", null);
            p.tracks.add(item);
        }
        return(p);
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. The file
     * also holds the time it was saved, which load puts in timestamp. The manager reads state
     * from another thread and sets it to CANCELLED there.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile because the manager writes CANCELLED from another thread while load or save
         * runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return(state == LoaderState.CANCELLED);
        }

        /**
         * Reads the playlist and its timestamp. A missing file throws FileNotFoundException and a
         * broken one IOException; a cancelled loader reads nothing.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts stays CANCELLED and leaves playlist and
            // timestamp as they were.
            if(isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8, the charset save encodes with.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                // A file without "timestamp" is refused as broken, like one missing any other
                // required key.
                timestamp = json.getLong("timestamp");
            } catch(JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown enum name; it and JSON
                // errors both surface as one IOException that keeps the cause.
                fail();
                throw new IOException("Broken playlist file " + filename, e);
            } catch(IOException e) {
                fail();
                throw e;
            }
            // A cancel that came during reading leaves the state CANCELLED even though the
            // playlist was read.
            if(!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. A loader cancelled before
         * it writes throws InterruptedIOException and leaves the file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            if(!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            byte[] data;
            try {
                JSONObject json = playlist.toJson();
                // The time is taken just before writing, so it marks this save.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                data = json.toString().getBytes("UTF-8");
            } catch(JSONException e) {
                fail();
                throw new IOException("Playlist could not be written as JSON", e);
            }
            // The last cancel check before the file is touched; a cancel after this point does not
            // stop the write.
            if(isCancelled()) {
                throw new InterruptedIOException("Playlist save cancelled");
            }
            // MODE_PRIVATE replaces the file's old contents.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch(IOException e) {
                fail();
                throw e;
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        /**
         * Leaves CANCELLED in place, so a cancel is not reported as a failure.
         */
        private void fail() {
            if(!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }
    }

    /**
     * Collects a playlist's settings and tracks, then builds it. The tracks come from four
     * parallel arrays, as in the app's resources: files, titles, descriptions and track types
     * ("asset", "remote" or "live"). state is PENDING until tracks are added, RUNNING while they
     * are, then FINISHED, or CANCELLED once cancel is called from another thread.
     */
    public static class PlaylistBuilder {

        public enum PlaylistSourceType {
            RESOURCE_ARRAYS
        }

        public enum BuilderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public String id;
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The activity that shows the playlist; the context's class unless set. */
        public String className;
        /** Where the tracks come from. */
        public PlaylistSourceType sourceType;
        public String source;
        public String details;
        public String image;
        public String category;
        /**
         * volatile so the addTracks loop sees a cancel made from another thread.
         */
        public volatile BuilderState state = BuilderState.PENDING;

        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Records the class name of the context that made the builder.
            className = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks collected so far with the ones in the arrays.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            tracks.clear();
            return(addTracks(files, titles, descriptions, types));
        }

        /**
         * Adds one track per entry of files; stops early once cancelled. A type other than
         * "asset", "remote" or "live" throws IllegalArgumentException.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only the first call moves PENDING to RUNNING; other states are left as they are.
            if(state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            // titles, descriptions and types must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException.
            for(int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromString(types[i])));
            }
            return(this);
        }

        /**
         * The playlist with the tracks in their given order and a random shuffleOrder, which is
         * read only in SHUFFLE mode; null once cancelled.
         */
        public Playlist build() {
            if(isCancelled()) {
                return(null);
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.source = source;
            p.details = details;
            p.image = image;
            p.category = category;
            // The builder's list is copied, so later addTracks calls do not change a playlist
            // already built.
            p.tracks = new ArrayList<>(tracks);
            // shuffle always runs, so even a SEQUENTIAL playlist holds an order ready for a switch
            // to SHUFFLE.
            p.shuffle();
            // A cancel that comes during build still returns the playlist but leaves the state
            // CANCELLED.
            if(!isCancelled()) {
                state = BuilderState.FINISHED;
            }
            return(p);
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return(state == BuilderState.CANCELLED);
        }
    }
}
