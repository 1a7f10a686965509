/*
 * Tests playlist navigation and the file round trip on three tracks: an asset, a remote URL and a
 * live stream. next() and previous() return the new index, or -1 when there is none. The answer
 * depends on the repeat mode, the shuffle mode and the reason for advancing. PlaylistLoader saves
 * a playlist to a file and reads it back into a new one.
 */
package com.music.millindgabasongs;

import static org.junit.Assert.*;

import android.content.Context;

import com.music.millindgabasongs.Playlist.AdvanceReason;
import com.music.millindgabasongs.Playlist.RepeatMode;
import com.music.millindgabasongs.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist three(RepeatMode repeat) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("p", "P");
        // The repeat mode is set on the builder before build(), so the playlist starts with it.
        b.repeatMode = repeat;
        return b.setTracks(new String[] {"a.ogg", "http://localhost/b", "http://localhost/c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "live"}).build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist p = three(RepeatMode.OFF);
        // A new playlist has no previous track, and its first next() gives track 0 even with
        // repeat off.
        assertEquals(-1, p.previous());
        assertEquals(0, p.next(AdvanceReason.END_OF_TRACK));
        p.setCurrentIndex(2);
        // With repeat off, either end gives -1 and leaves the current index where it was.
        assertEquals(-1, p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneStaysAtEndOfTrackAndRepeatAllWraps() {
        Playlist p = three(RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // One-track repeat replays the track only at end of track; a manual next still moves on.
        assertEquals(1, p.next(AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With all-tracks repeat, next from the last track wraps to 0, and previous from 0 wraps
        // back to 2.
        assertEquals(0, p.next(AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist p = three(RepeatMode.ALL_TRACKS);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // In the order [2, 0, 1], track 2 is at position 0. So next gives 0, then 1, then wraps to
        // 2, and previous from position 0 wraps to the last position, which holds track 1.
        p.setCurrentIndex(2);
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.previous());
        p.shuffle();
        // A new shuffle must be a permutation: sorted it is [0, 1, 2], and a size of 3 rules out
        // duplicates.
        assertEquals("[0, 1, 2]", new java.util.TreeSet<>(p.shuffleOrder).toString());
        assertEquals(3, p.shuffleOrder.size());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = three(RepeatMode.ALL_TRACKS);
        p.getTrack(1).artist = "Artist";
        p.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        Playlist back = new Playlist(loader, context);
        // The saved time must lie between just before the save and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(p.tracks, back.tracks);
        assertEquals("Artist", back.getTrack(1).artist);
        assertTrue(back.getTrack(2).type.isLiveStream());
        assertEquals(1, back.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, back.repeatMode);
        assertTrue(back.isSamePlaylist(p));
    }

    @Test
    public void missingFileIsNotFoundAndBrokenFileIsIOException() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "none.json");
            fail();
        } catch(FileNotFoundException expected) {
            // A missing file leaves the loader in state FAILED.
            assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
        }
        try(FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // This is truncated JSON. It must give an IOException that is not a
            // FileNotFoundException; that subclass is caught first, so a not-found result fails
            // the test.
            out.write("{\"timestamp\":1,\"tracks\":[".getBytes("UTF-8"));
        }
        try {
            new Playlist.PlaylistLoader().load(context, "bad.json");
            fail();
        } catch(FileNotFoundException e) {
            fail();
        } catch(IOException expected) {
        }
    }
}
