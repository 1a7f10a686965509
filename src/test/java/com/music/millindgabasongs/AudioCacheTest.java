/*
 * Drives the download cache end to end under Robolectric. A local HttpServer serves a fixed
 * 40000-byte song, the screen is launched through Host, its remote track's address is rewritten to
 * that server, and context menu groups are selected as a long press would. Tests then pump the
 * main looper until the cache service, its saved map file or the cache folder reach the expected
 * state. Other tests exercise AudioCacheMap alone: eviction past its limit, merging, and writing
 * and reading back.
 */
package com.music.millindgabasongs;

import static com.music.millindgabasongs.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The download cache, driven through the screen's track menu and the cache services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "audio_cache.dat";
    /**
     * Prefix of the intent extra names the services read, e.g. X + "FROM_URI".
     */
    private static final String X = "com.music.millindgabasongs.extra.";
    /**
     * Filled with seeded random bytes in setUp, so every run serves the same content and a byte
     * compare catches any truncation.
     */
    private static final byte[] SONG = new byte[40000];
    /**
     * Holds /slow/ responses after their first 10000 bytes; counted down by the cancel test and
     * always in tearDown so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Accept header of the last request, written on a server thread and read on the test thread,
     * hence volatile.
     */
    private volatile String accept;
    private ActivityController<Audio469145> screen;
    /**
     * Row of the "remote" track, the one whose address the tests rewrite.
     */
    private int remote;

    @Before
    public void setUp() throws IOException {
        Host.start();
        // Registers null under "other.dat" so no map from an earlier test is held for that name.
        AudioCacheService.registerMap("other.dat", null);
        app = RuntimeEnvironment.getApplication();
        // WifiOnlyPolicy allows downloads and deletes only while external storage reads as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(7).nextBytes(SONG);
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets a /slow/ response sit blocked without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Found by its type name so the tests follow the resource array rather than a fixed row
        // number.
        remote = Arrays.asList(app.getResources().getStringArray(R.array.Audio469145_track_types))
                .indexOf("remote");
    }

    @After
    public void tearDown() {
        // Released first so a still-blocked /slow/ handler can finish before the server stops.
        release.countDown();
        server.stop(0);
        // The started cache service outlives the screen; it ends here with the test.
        Host.service(AudioCacheService.class).onDestroy();
    }

    /** /slow/ pauses after a quarter until released, /broken/ fails, *.html is a web page. */
    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Recorded on every request, so after a download it holds the Accept value the downloader
        // sent.
        accept = ex.getRequestHeaders().getFirst("Accept");
        if (path.startsWith("/broken/")) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        // *.html is labelled text/html so the downloader's type check has something to refuse;
        // everything else is audio/ogg.
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
        // The full 40000-byte length is announced before any body byte is sent.
        ex.sendResponseHeaders(200, SONG.length);
        OutputStream out = ex.getResponseBody();
        out.write(SONG, 0, 10000);
        out.flush();
        // A /slow/ transfer stops after 10000 of 40000 bytes until release is counted down or 10
        // seconds pass.
        if (path.startsWith("/slow/")) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // On interrupt the exchange is left open and the rest is never sent.
                return;
            }
        }
        out.write(SONG, 10000, SONG.length - 10000);
        ex.close();
    }

    /** Starts the screen and points its remote track at this test's server; returns that address. */
    private String launch(String path) {
        // Waits until the screen's playlist has loaded past the remote row, then pumps once more
        // so pending work settles before the address changes.
        screen = Host.launch();
        Host.pumpUntil(() -> playlist() != null && playlist().size() > remote, 10000);
        Host.pump();
        String uri = base + path;
        // Both the screen's playlist and, if it has one yet, the player service's playlist get the
        // new address, so whichever one a later action reads points at the test server.
        playlist().getTrack(remote).uri = uri;
        Playlist played = Host.service(AudioService.class).getPlaylist();
        if (played != null) {
            played.getTrack(remote).uri = uri;
        }
        return uri;
    }

    private Playlist playlist() {
        // The screen keeps its playlist in a field named "playlist", read here by reflection.
        return ReflectionHelpers.getField(screen.get(), "playlist");
    }

    /**
     * Simulates a context menu pick the way TrackListAdapter encodes it: item id is the remote
     * row, group id is the action (11 download and play, 12 download, 13 cancel, 19 delete).
     */
    private void select(int group) {
        RoboMenuItem item = new RoboMenuItem(remote);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
        Host.pump();
    }

    private AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * Reads the downloaded mark of the remote row as currently laid out.
     */
    private int downloadedMark() {
        View row = ((RecyclerView) screen.get().findViewById(R.id.recycler))
                .getLayoutManager().findViewByPosition(remote);
        return row.findViewById(R.id.track_row_downloaded).getVisibility();
    }

    /**
     * Reads a map file straight from app storage, bypassing the service; a failed read counts as
     * an empty map so pumpUntil keeps waiting.
     */
    private AudioCacheMap saved(String name) {
        try {
            return AudioCacheLoader.read(app, name);
        } catch (IOException e) {
            return AudioCacheMap.EMPTY;
        }
    }

    @Test
    public void downloadIsKeptInTheCacheFolderSavedAndLoadedOnTheNextStart() throws IOException {
        String uri = launch("/music/song.ogg");
        select(12);
        // Waits on the saved file, not just the service, so the record is known to have reached
        // disk.
        assertTrue(Host.pumpUntil(() -> saved(CACHE).isDownloaded(uri), 10000));
        assertEquals(DOWNLOADED, cache().getItem(uri).state);
        File file = new File(cache().getPath(uri));
        // The file sits directly in the cache directory.
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The downloader asked for any audio type.
        assertEquals("audio/*", accept);
        // One more pump lets the row rebind so the mark reflects the new state.
        Host.pump();
        assertEquals(View.VISIBLE, downloadedMark());
        // Asked again, the file is already in the cache: no download, and no notification stays.
        select(12);
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Tears down the screen and the cache service, then starts again; the record must come
        // back from the saved file with the same path.
        screen.pause().stop().destroy();
        cache().onDestroy();
        Host.pump();
        Host.start();
        Host.launch();
        assertTrue(Host.pumpUntil(() -> cache().isDownloaded(uri), 10000));
        assertEquals(file.getPath(), cache().getPath(uri));
    }

    @Test
    public void startRepairsASavedRecordWhoseFileIsGone() throws IOException {
        // Reads the remote track's address from resources, since no screen runs yet.
        String uri = app.getResources().getStringArray(R.array.Audio469145_track_files)[remote];
        // A record claiming a downloaded file, gone.ogg, that is never written.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(uri, "gone.ogg");
        map.setDownloaded(uri, true);
        // Written straight to the cache file before launch, so the service loads it at start.
        try (OutputStream out = app.openFileOutput(CACHE, 0)) {
            map.writeTo(out);
        }
        screen = Host.launch();
        // The record stays, but its downloaded flag is cleared once the file is found missing.
        assertTrue(Host.pumpUntil(() -> cache().contains(uri) && !cache().isDownloaded(uri), 10000));
        Host.pump();
        assertEquals(View.GONE, downloadedMark());
    }

    @Test
    public void downloadAndPlayHandsTheTrackToThePlayerWhenDone() {
        String uri = launch("/music/play.ogg");
        select(11);
        AudioService player = Host.service(AudioService.class);
        // Download-and-play: the player starts only after the file is complete, and plays it
        // locally rather than streaming.
        assertTrue(Host.pumpUntil(player::isPlaying, 10000));
        assertTrue(cache().isDownloaded(uri));
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartialFile() {
        String uri = launch("/slow/song.ogg");
        select(12);
        // Waits until the first 10000 bytes have reached the partial file, so the cancel hits a
        // running transfer.
        assertTrue(Host.pumpUntil(() -> cache().getItem(uri).state == DOWNLOADING
                && new File(cache().getPath(uri)).length() > 0, 10000));
        select(13);
        // The server finishes only after the cancel is sent; the file must still end up gone and
        // the state CANCELLED.
        release.countDown();
        assertTrue(Host.pumpUntil(() -> cache().getItem(uri).state == CANCELLED, 10000));
        assertFalse(new File(cache().getPath(uri)).exists());
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws IOException {
        String uri = launch("/music/song.ogg");
        // Sets up a downloaded record by hand: a real file in the cache folder and a record naming
        // it.
        File file = new File(cache().getCacheDirectory(), "kept.ogg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        cache().cacheMap.setFileName(uri, "kept.ogg");
        cache().setDownloaded(uri, true);
        select(19);
        assertTrue(Host.pumpUntil(() -> !file.exists() && !cache().isDownloaded(uri), 5000));
        // After delete the record stays, back to READY.
        assertEquals(READY, cache().getItem(uri).state);
    }

    @Test
    public void oldFileIsMergedOnceOtherFilesAreUpdatedAndMissingFilesRepaired() throws IOException {
        // A map under the older cache file name, holding one download.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://old/a.ogg", true);
        try (OutputStream out = app.openFileOutput("Audio469145_cache.dat", 0)) {
            old.writeTo(out);
        }
        String uri = launch("/music/gone.ogg");
        // The old record is merged into the current map and the old file removed.
        assertTrue(Host.pumpUntil(() -> cache().isDownloaded("http://old/a.ogg")
                && !app.getFileStreamPath("Audio469145_cache.dat").exists(), 10000));
        // Afterwards the old name is reported as not found, so it is not merged a second time.
        assertTrue(AudioCacheService.isNotFound(app, "Audio469145_cache.dat"));

        // The background pass of the next start finds the downloaded file gone.
        cache().cacheMap.setFileName(uri, "gone.ogg");
        cache().setDownloaded(uri, true);
        screen.stop().start();
        assertTrue(Host.pumpUntil(() -> !cache().isDownloaded(uri), 5000));

        String other = base + "/music/other.ogg";
        String path = new File(cache().getCacheDirectory(), "other.ogg").getPath();
        // A download started directly on FileDownloader with another cache file name updates that
        // file only, never the service's map.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", other)
                .putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        assertTrue(Host.pumpUntil(() -> saved("other.dat").isDownloaded(other), 10000));
        assertEquals(path, saved("other.dat").getPath(other));
        assertFalse(cache().contains(other));
    }

    @Test
    public void pastItsLimitTheMapDropsTheOldestRecordAndDeletesItsFile() throws IOException {
        List<String> told = new ArrayList<>();
        // Limit 2, and a listener that logs each evicted uri with its file-delete result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> told.add(uri + " " + ok));
        File file = new File(map.getDirectory(), "a.ogg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setFileName("a", "a.ogg");
        map.setStatus("b", QUEUED);
        map.setStatus("a", READY);
        // a was added first, by setFileName, and setting its status later does not make it newer,
        // so c as the third record evicts a.
        map.setStatus("c", QUEUED);
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        // The listener may run later, so the test pumps until it has been told.
        assertTrue(Host.pumpUntil(() -> !told.isEmpty(), 5000));
        // a's file existed, so the delete result is true.
        assertEquals("[a true]", told.toString());
        assertFalse(file.exists());
    }

    @Test
    public void mergeTakesTheOtherMapsRecordsOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        map.setStatus("kept", READY);
        map.setDownloaded("both", true);
        newer.setStatus("both", QUEUED);
        newer.setStatus("added", ERROR);
        // Records in newer replace same-key records whole: "both" loses its downloaded flag and
        // takes QUEUED, while keys only in map stay.
        map.mergeFrom(newer);
        assertEquals(READY, map.getState("kept"));
        assertEquals(QUEUED, map.getState("both"));
        assertFalse(map.isDownloaded("both"));
        assertEquals(ERROR, map.getState("added"));
    }

    @Test
    public void theCacheFileKeepsEveryFieldAndTheOrder() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("b", "b.ogg");
        map.setDownloaded("b", true);
        map.setProgressAndStatus("b", 4200, PAUSED);
        map.setStatus("a", QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        // Read back with limit 2, holding b and a in their written order.
        AudioCacheMap back = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 2);
        CacheItem b = back.getItem("b");
        assertTrue(b.downloaded);
        assertEquals("b.ogg", b.fileName);
        assertEquals(4200, b.position);
        assertEquals(PAUSED, b.state);
        assertEquals(QUEUED, back.getState("a"));
        // Adding c to a map of 2 evicts b, the oldest, which shows the order survived the round
        // trip.
        back.setStatus("c", NONE);
        assertFalse(back.contains("b"));
    }

    @Test
    public void refusedTypeAndServerErrorEndInErrorWithoutAFile() {
        Host.launch();
        List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        };
        IntentFilter filter = new IntentFilter("com.music.millindgabasongs.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects the message of each error broadcast the cache sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (String path : new String[] {"/music/page.html", "/broken/song.ogg"}) {
            String uri = base + path;
            // The true result means the request was accepted, not that the download will succeed.
            assertTrue(cache().download(uri, false, false, null));
            assertTrue(Host.pumpUntil(() -> cache().getItem(uri).state == ERROR, 10000));
            // Neither the refused page nor the 500 answer leaves a file behind.
            assertFalse(new File(cache().getPath(uri)).exists());
        }
        Host.pump();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The messages name the refused content type and the HTTP status.
        assertTrue(errors.toString(), errors.toString().contains("text/html"));
        assertTrue(errors.toString(), errors.toString().contains("500"));
    }
}
