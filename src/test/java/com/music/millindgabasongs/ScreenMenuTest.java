/*
 * Drives the activity's options menu, its context menu, and the shuffle and repeat indicators. It
 * then checks the effect in the stored preferences, the activity's playlist, the text shared out,
 * and the state of the AudioService that Host created. Each menu action is followed by a pump, so
 * started services and posted work finish before the assertions.
 */
package com.music.millindgabasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.music.millindgabasongs.Playlist.RepeatMode;
import com.music.millindgabasongs.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {
    private Audio469145 activity;
    private AudioService service;

    @Before
    public void setUp() {
        Host.start();
        activity = Host.launch().get();
        // This is the same instance the activity binds to, because Host.start() answered binds
        // with this service's binder.
        service = Host.service(AudioService.class);
    }

    private Playlist playlist() {
        // The playlist is read fresh each time because a refresh replaces the activity's playlist
        // object.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private String stored(String key) {
        return activity.getSharedPreferences("com.music.millindgabasongs.AudioActivity",
            Context.MODE_PRIVATE).getString(key, null);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.pump();
    }

    private void trackMenu(int group, int track) {
        // The item id carries the track position and the group picks the action. The activity must
        // report the item as handled.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        Host.pump();
    }

    private String sharedText() {
        // Each call consumes one started activity, so every share must be followed by exactly one
        // read.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReachThePlayer() {
        // Playing track 0 first gives the service a playlist, so the shuffle order can be checked
        // there.
        activity.onItemClicked(0);
        Host.pump();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(playlist().size(), service.getPlaylist().shuffleOrder.size());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF. Each mode is stored by
        // name under REPEAT_MODE and reaches the service at once.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS,
                RepeatMode.OFF}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode.name(), stored("REPEAT_MODE"));
            assertEquals(mode, service.getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(RepeatMode.ALL_TRACKS, playlist().repeatMode);
    }

    @Test
    public void optionsMenuSharesGoesToCurrentStopsAndRefreshes() {
        menu(R.id.share);
        // With nothing played yet, the shared text names the app's title.
        assertEquals(activity.getString(R.string.listening_to,
            activity.getString(R.string.Audio469145_activity_title)), sharedText());

        activity.onItemClicked(2);
        Host.pump();
        menu(R.id.share);
        // The text for track 2 ends with its URI; the other test shows that track 0's text has
        // none.
        assertEquals("Listening to Remote Tone " + playlist().getTrackUri(2), sharedText());

        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track),
            ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        assertTrue(service.isStopped());

        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        Playlist before = playlist();
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Waits for a new playlist object. The result is ignored, but the size check below fails
        // if no reload ever came.
        Host.pumpUntil(() -> playlist() != before, 10000);
        Host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(before.size(), playlist().size());
    }

    @Test
    public void trackMenuSharesAndPlaysPausesRewindsStops() {
        trackMenu(4, 2);
        assertEquals("Listening to Remote Tone " + playlist().getTrackUri(2), sharedText());
        trackMenu(4, 0);
        assertEquals("Listening to Morning Tone", sharedText());

        trackMenu(14, 0);
        assertTrue(service.isPlaying());
        trackMenu(16, 0);
        assertTrue(service.isPaused());
        // Moving away from 0 makes the following action's rewind visible.
        service.seekTo(3000);
        trackMenu(18, 0);
        assertEquals(0, service.getCurrentPosition());
        trackMenu(17, 0);
        assertTrue(service.isStopped());
    }
}
