/*
 * Robolectric tests that open the track-info dialog from a track's context menu and check which
 * texts it shows for an asset track, a remote track and a live stream, and that run
 * ShoutcastFetchTask on its own. setUp starts a local HttpServer on a free port that answers
 * /7.html from the mutable status and page fields and counts requests in asked, so a test can
 * change the answer between calls. It then launches the activity and waits until its playlist
 * field is set, which item() and info() rely on. Fake tags are registered per DataSource with
 * ShadowMediaMetadataRetriever, and tearDown resets DataSource so tags and the file-descriptor
 * transform do not carry into the next test.
 */
package com.music.millindgabasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Audio469145 activity;
    private HttpServer server;
    /**
     * Volatile because the test thread writes status and page while the server's own dispatcher
     * thread reads them in the handler.
     */
    private volatile int status = 200;
    /**
     * Fields in order are current 5, status 1, peak 9, max 100, unique 4, bitrate 128, then the
     * title; liveStreamShowsItsStationStatus expects "Song, Live" whole, so everything after the
     * sixth comma counts as the title.
     */
    private volatile String page = "<html><body>5,1,9,100,4,128,Song, Live</body></html>";
    private final AtomicInteger asked = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Port 0 lets the system pick a free port; streamUri reads the real one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is served, while tests point the live track at /stream on the same host and
        // port, so asked counts exactly the status-page requests.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Host.launch().get();
        // The launch can return before the playlist is loaded, and item() would read a null field
        // without this wait.
        assertTrue(Host.pumpUntil(() -> ReflectionHelpers.getField(activity, "playlist") != null, 5000));
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    /**
     * The index in the track-types array serves as both the playlist index and the context-menu
     * item id; a missing type gives -1.
     */
    private int track(String type) {
        return Arrays.asList(activity.getResources()
            .getStringArray(R.array.Audio469145_track_types)).indexOf(type);
    }

    private AudioItem item(String type) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.getTrack(track(type));
    }

    private String streamUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    // Track info from the track's context menu; the texts the info dialog shows, then closes it.
    private String info(String type) {
        RoboMenuItem menuItem = new RoboMenuItem();
        // Group 6 appears in every row's menu in TrackListScreenTest, and the item id tells the
        // activity which track was chosen.
        menuItem.setGroupId(6);
        menuItem.setItemId(track(type));
        activity.onContextItemSelected(menuItem);
        // The dialog opens only after the metadata work finishes, so the test waits on
        // showingTrackInfo rather than reading the dialog at once.
        assertTrue(Host.pumpUntil(() -> activity.showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            // Hidden views are left out entirely, so a live track whose status page failed yields
            // just "title|description|".
            if (text.getVisibility() == View.VISIBLE) {
                shown.append(text.getText()).append('|');
            }
        }
        // The dialog is cancelled and the looper pumped so that a second call in the same test
        // finds a fresh dialog.
        dialog.cancel();
        Host.pump();
        return shown.toString();
    }

    @Test
    public void assetTrackShowsItsTags() {
        // Every asset file descriptor maps to the key "asset", so the tags registered under that
        // key reach the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"));
        AudioItem asset = item("asset");
        assertEquals(asset.title + "|Ann|Dawn|1999|" + asset.description + "|", info("asset"));
    }

    @Test
    public void remoteTrackShowsItsTags() {
        AudioItem remote = item("remote");
        tags(DataSource.toDataSource(remote.uri));
        assertEquals(remote.title + "|Ann|Dawn|1999|" + remote.description + "|", info("remote"));
        // The fetch is over, so a recreated screen does not start it again.
        assertNull(activity.gettingTrackItem);
        assertNull(activity.metadataTask);
    }

    @Test
    public void liveStreamShowsItsStationStatus() {
        AudioItem live = item("live");
        live.uri = streamUri();
        // With the default page the title gains "\n\n" and the stream title, and the station line
        // reads listeners 5 (unique 4), peak 9, max 100 and 128 kbps.
        assertEquals(live.title + "\n\nSong, Live|Station online\nListeners: 5 (unique 4)\n"
            + "Peak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps|" + live.description + "|",
            info("live"));
    }

    @Test
    public void stationWhoseStatusPageFailedIsNotAskedAgain() {
        AudioItem live = item("live");
        live.uri = streamUri();
        // The first call gets a 500; the second, after the server is healthy again, still shows no
        // station text, and one request in all proves the failure is remembered per station.
        status = 500;
        assertEquals(live.title + "|" + live.description + "|", info("live"));
        status = 200;
        assertEquals(live.title + "|" + live.description + "|", info("live"));
        assertEquals(1, asked.get());
    }

    /**
     * A failed fetch is expected to call onError and then onMetadata with the empty metadata, so
     * the helper waits for two answers and returns them in arrival order.
     */
    private String fetch(String uri) {
        List<String> answers = new ArrayList<>();
        new ShoutcastFetchTask(new TrackInfoController.Callback() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                // Compared by identity, so "empty" appears only when the callback gets the very
                // object empty() returns.
                answers.add(metadata == TrackMetadata.empty() ? "empty" : metadata.getTitle());
            }

            @Override
            public void onError(String html, int errorCode) {
                answers.add(html + " " + errorCode);
            }
        }).execute(uri);
        assertTrue(Host.pumpUntil(() -> answers.size() == 2, 5000));
        return answers.toString();
    }

    @Test
    public void pageThatIsNoStatusPageOrDoesNotAnswerFails() {
        page = "<html><body>It works!</body></html>";
        // A 200 answer without the comma fields reports the uri with code -3.
        assertEquals("[" + streamUri() + " -3, empty]", fetch(streamUri()));
        // The uri is built before stopping, so the second fetch targets the now-closed port and
        // reports -1.
        String uri = streamUri();
        server.stop(0);
        assertEquals("[" + uri + " -1, empty]", fetch(uri));
    }
}
