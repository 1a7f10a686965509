/*
 * Plays the built-in playlist through AudioService under Robolectric's ShadowMediaPlayer, driving
 * it from the screen's buttons, menu and seek bar. Tests check the service, the control bar views
 * and the order of STATE_CHANGED broadcasts. Time passes only when a test idles the main looper,
 * so track ends, blinking and positions are stepped deterministically. Track 2 is the remote one
 * at REMOTE; the others play from local data.
 */
package com.music.millindgabasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.music.millindgabasongs.extra.";
    /**
     * Address of track 2; the shadow player records it as the data source.
     */
    private static final String REMOTE = "http://localhost:18080/music/remote_tone.ogg";

    private Audio469145 activity;
    private AudioService service;
    /**
     * Every STATE extra broadcast since setUp, in order; tests compare its toString.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        Host.start();
        activity = Host.launch().get();
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.music.millindgabasongs.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any action, so the first Preparing is caught.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        Host.pump();
    }

    private void play(int track) {
        activity.onItemClicked(track);
        Host.pump();
    }

    /**
     * Moves the main looper's clock forward by millis, running everything scheduled in that span,
     * then pumps.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private ShadowMediaPlayer player() {
        // The service's mediaPlayer field, wrapped in its shadow to read the data source or fire
        // errors.
        return shadowOf((MediaPlayer)ReflectionHelpers.getField(service, "mediaPlayer"));
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappedTrackPlaysAndControlBarFollows() {
        play(1);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("[Preparing, Playing]", states.toString());
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirstInPlayingOrder() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, current());
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void pauseWhileATrackPreparesKeepsItPausedUntilPlay() {
        // No pump here, so the pause lands while the track is still preparing.
        activity.onItemClicked(1);
        assertTrue(view(R.id.pause).performClick());
        Host.pump();
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The prepared track waits in Paused rather than starting, until play is clicked.
        assertEquals("[Preparing, Paused, Playing]", states.toString());
    }

    @Test
    public void controlBarPausesBlinksPlaysStepsSeeksAndStops() {
        play(1);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        View time = view(R.id.time_current);
        // While paused, the current time blinks, toggling every 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // 2 s of looper time give 2 s of playback.
        idle(2000);
        assertEquals(2, service.getCurrentPosition() / 1000);

        // Next goes from 1 to 2, the remote track, which streams from REMOTE.
        click(R.id.next);
        assertEquals(2, current());
        assertTrue(service.isStreaming());
        assertEquals("Remote Tone", text(R.id.track_title));
        assertEquals(DataSource.toDataSource(REMOTE), player().getDataSource());
        click(R.id.prev);
        assertEquals(1, current());
        assertEquals("Evening Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar)view(R.id.seekbar);
        // Fires the seek bar listener as a user drag to 4000 ms; the service position, the time
        // label and the bar must all follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.pump();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
        assertEquals(4000, seekBar.getProgress());

        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.pump();
        assertTrue(service.isStopped());
        // Once stopped, the position reads -1 while the label shows 0:00.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Each track change goes through Preparing again; pause and play add Paused and Playing.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing,"
            + " Preparing, Playing, Stopped]", states.toString());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        play(0);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // 10 s of looper time reach the end of track 0, which restarts under ONE_TRACK.
        idle(10000);
        assertEquals(0, current());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);

        click(R.id.indicator_repeat);
        play(3);
        // After the second click, the end of track 3 wraps to track 0 and playback goes on.
        idle(10000);
        assertEquals(0, current());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        play(2);
        // With OFF, track 2 ends into track 3; when track 3 ends the player stops and broadcasts
        // only Stopped.
        idle(10000);
        assertEquals(3, current());
        assertTrue(service.isPlaying());
        states.clear();
        idle(10000);
        assertEquals(3, current());
        assertTrue(service.isStopped());
        assertEquals("[Stopped]", states.toString());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void failingSourceReportsError() {
        // Makes setting REMOTE as the data source throw, so track 2 fails before it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        play(2);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // The failure shows in the title view as the error string with the track's title.
        assertEquals(activity.getString(R.string.error_playing_track, "Remote Tone"),
            text(R.id.track_title));

        // An error while playing does the same.
        play(0);
        assertTrue(service.isPlaying());
        // An error reported by the player during playback.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.pump();
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.error_playing_track, "Morning Tone"),
            text(R.id.track_title));
        assertEquals("[Preparing, Stopped, Preparing, Playing, Stopped]", states.toString());
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFile() throws IOException {
        // A map claiming track 2 is downloaded, registered as the cache map the service reads.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(REMOTE, "remote_tone.ogg");
        map.setDownloaded(REMOTE, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        play(2);
        // The record alone is not enough: with no file on disk yet, track 2 still streams.
        assertTrue(service.isStreaming());

        File file = new File(map.getPath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Once the file exists, leaving the track and coming back makes the player use the local
        // file.
        click(R.id.next);
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        // With no playlist in the service, the play intent names a playlist by id and carries a
        // PendingIntent that loads it.
        service.setPlaylist(null);
        Intent intent = new Intent(service.getPlayAction(), null, activity, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 2)
            .putExtra(EXTRA + "PLAYLIST_ID", "Audio469145/playlist_0")
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7,
                Audio469145_PlaylistManager.createLoadIntent(activity, "Audio469145_playlist.json"), 0));
        activity.startService(intent);

        // Play waits for the load, then starts track 2.
        assertTrue(Host.pumpUntil(service::isPlaying, 5000));
        assertEquals("Audio469145/playlist_0", service.getPlaylist().id);
        assertEquals(2, current());
        assertEquals("Remote Tone", service.getNowPlayingText());
    }

    @Test
    public void playForAnotherPlaylistTakesItWhenTheRefreshBuildsIt() {
        // The same request without a load intent; the playlist is built only when the screen's
        // refresh item is picked.
        service.setPlaylist(null);
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 2)
            .putExtra(EXTRA + "PLAYLIST_ID", "Audio469145/playlist_0"));
        Host.pump();
        // refreshMenuItem is a field of the activity, fetched by reflection.
        activity.onOptionsItemSelected(ReflectionHelpers.getField(activity, "refreshMenuItem"));

        assertTrue(Host.pumpUntil(service::isPlaying, 5000));
        assertEquals("Remote Tone", service.getNowPlayingText());
    }
}
