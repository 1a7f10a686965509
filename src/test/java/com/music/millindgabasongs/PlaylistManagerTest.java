/*
 * Checks the playlist manager through the broadcasts it sends. Each test launches the app or
 * starts the service, collects the broadcasts in heard, and compares their actions and status
 * extras with the playlist that is shown, saved or loaded. setUp registers the collector after
 * Host.start() has reset the broadcast manager, so only this test's broadcasts arrive. start()
 * clears heard before every launch, so a test with several launches checks each one on its own.
 */
package com.music.millindgabasongs;

import static com.music.millindgabasongs.Audio469145_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio469145_playlist.json";
    /**
     * Keeps broadcasts in the order they arrive. Tests index into this list, so the order is part
     * of what they check.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        for (String action : new String[] {BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // The category does not block plain broadcasts, because an intent matches when each of its
        // own categories is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : heard) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private String[] shownTitles(Audio469145 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The titles come from the adapter's data rather than from the views, so rows off screen
        // are counted too.
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = adapter.getItem(i).title;
        }
        return titles;
    }

    /* Starts the app and waits until the manager has saved what it built or loaded. */
    private ActivityController<Audio469145> start() {
        heard.clear();
        ActivityController<Audio469145> controller = Host.launch();
        // A launch fails the test unless SAVED arrives within 10 s.
        assertTrue(Host.pumpUntil(() -> actions().contains(BROADCAST_PLAYLIST_SAVED), 10000));
        return controller;
    }

    @Test
    public void firstStartBuildsThePlaylistFromTheArraysAndSavesIt() {
        Audio469145 activity = start().get();
        // On a first start the manager finds no file (status NOT_FOUND), builds the list from the
        // resource arrays, and saves it, in that order.
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED), actions());
        assertEquals("NOT_FOUND", heard.get(0).getStringExtra(EXTRA_STATUS));
        assertArrayEquals(app.getResources().getStringArray(R.array.Audio469145_track_titles),
                shownTitles(activity));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void laterStartLoadsTheFileAndAStaleOneIsBuiltAgain() throws Exception {
        // The first launch writes the file. The second launch finds a fresh file, so it must load
        // it and then save again.
        start().pause().stop().destroy();
        ActivityController<Audio469145> second = start();
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED), actions());
        assertArrayEquals(app.getResources().getStringArray(R.array.Audio469145_track_titles),
                shownTitles(second.get()));
        second.pause().stop().destroy();

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Moves the saved time 90,000,000 ms (25 hours) into the past and keeps the rest of the
        // file. The next launch must refuse it as STALE instead of loading it.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        start();
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, heard.get(0).getAction());
        assertEquals("STALE", heard.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void storedShuffleGivesARandomOrderAfterARestart() {
        // Seeds the playlist's random source, so the shuffled order is the same on every run.
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1));
        ActivityController<Audio469145> first = start();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.pause().stop().destroy();
        Playlist playlist = ReflectionHelpers.getField(start().get(), "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The order is compared with the identity order of the four tracks, so an unshuffled
        // restart fails.
        assertNotEquals(Arrays.asList(0, 1, 2, 3), playlist.shuffleOrder);
    }

    @Test
    public void cancelStopsALoadInProgress() {
        Audio469145_PlaylistManager manager = Host.service(Audio469145_PlaylistManager.class);
        // The cancel arrives first, through onStartCommand with start id 1. The load then runs
        // directly on the test thread and must end with a single ERROR whose status is
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(getActionPrefix() + "action.CANCEL"), 0, 1);
        // the worker's part, after the cancel reached the service
        manager.onHandleIntent(createLoadIntent(app, FILE));
        Host.pump();
        assertEquals(Arrays.asList(BROADCAST_ERROR), actions());
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWritesTheSharedPlaylistOrReportsAnError() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").setTracks(
                new String[] {"a.ogg"}, new String[] {"A"}, new String[] {"d"},
                new String[] {"asset"}).build();
        setSharedPlaylist(playlist);
        Intent save = new Intent(getActionPrefix() + "action.SAVE", null, app,
                Audio469145_PlaylistManager.class);
        // The file name goes on a copy, so save itself stays without one for the second start
        // below.
        app.startService(new Intent(save).putExtra(EXTRA_FILENAME, "s.json"));
        assertTrue(Host.pumpUntil(() -> actions().contains(BROADCAST_PLAYLIST_SAVED), 10000));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "s.json");
        // Reading s.json back must give the same tracks as the shared playlist.
        assertEquals(playlist.tracks, new Playlist(loader, app).tracks);

        // Without a file name the save must fail. The error is at index 1 because the earlier
        // SAVED is at index 0.
        app.startService(save);
        assertTrue(Host.pumpUntil(() -> actions().contains(BROADCAST_ERROR), 10000));
        assertEquals("ERROR_SAVING", heard.get(1).getStringExtra(EXTRA_STATUS));
    }
}
