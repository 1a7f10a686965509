/*
 * Robolectric tests of the track list screen: the action bar title, one row per track title, the
 * player controls, and which context-menu groups a row offers depending on track type, playback
 * and download state. row() scrolls the RecyclerView and pumps the looper before asking for the
 * view, since findViewByPosition gives null for rows that are not laid out. menuGroups long-clicks
 * a row, reads the menu items from the AlertDialog's list and reduces them to a sorted set of
 * group ids, so the expected strings do not depend on item order.
 */
package com.music.millindgabasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackListScreenTest {
    private Audio469145 activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.start();
        activity = Host.launch().get();
        list = (RecyclerView)activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Layout happens on the main looper, so the pump is needed before the row view exists.
        list.scrollToPosition(position);
        Host.pump();
        return list.getLayoutManager().findViewByPosition(position);
    }

    // The groups of the row's context menu, the listener's sound items (1 to 3) left out.
    private String menuGroups(int position) {
        assertTrue(row(position).performLongClick());
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        TreeSet<Integer> groups = new TreeSet<>();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem)items.getItem(i);
            // Every item carries the row position as its id; TrackInfoTest relies on the same rule
            // when it builds a menu item by hand.
            assertEquals(position, item.getItemId());
            if (item.getGroupId() > 3) {
                groups.add(item.getGroupId());
            }
        }
        dialog.dismiss();
        return groups.toString();
    }

    private int track(String type) {
        return Arrays.asList(activity.getResources()
            .getStringArray(R.array.Audio469145_track_types)).indexOf(type);
    }

    @Test
    public void startsWithTitleTracksAndControls() {
        assertEquals(activity.getString(R.string.Audio469145_activity_title),
            activity.getSupportActionBar().getTitle().toString());
        // The home-as-up arrow must be off on this top-level screen.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions()
            & ActionBar.DISPLAY_HOME_AS_UP);
        List<String> titles = Arrays.asList(activity.getResources()
            .getStringArray(R.array.Audio469145_track_titles));
        assertEquals(titles.size(), list.getAdapter().getItemCount());
        // Only the rows laid out right after launch are checked; child i matches position i
        // because the list starts at its top.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView)list.getChildAt(i).findViewById(R.id.track_row_title);
            assertEquals(titles.get(i), title.getText().toString());
        }
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.seekbar));
    }

    @Test
    public void tapPlaysTrackThenItsMenuPausesStopsRewinds() {
        int asset = track("asset");
        row(asset).performClick();
        AudioService service = Host.service(AudioService.class);
        // Playback starts through AudioService asynchronously, so the test waits on isPlaying
        // instead of checking at once.
        assertTrue(Host.pumpUntil(service::isPlaying, 5000));
        assertEquals(asset, service.getPlaylist().getCurrentIndex());
        TextView title = (TextView)row(asset).findViewById(R.id.track_row_title);
        // The current track's title is drawn bold after the row is rebound.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // While the asset plays, group 14 gives way to groups 16, 17 and 18, compared with
        // menuOfAssetTrackPlaysIt.
        assertEquals("[4, 6, 16, 17, 18]", menuGroups(asset));
    }

    @Test
    public void menuOfAssetTrackPlaysIt() {
        assertEquals("[4, 6, 14]", menuGroups(track("asset")));
    }

    @Test
    public void menuOfRemoteTrackDownloadsOrStreamsIt() {
        assertEquals("[4, 6, 11, 12, 15]", menuGroups(track("remote")));
    }

    @Test
    public void downloadedTrackShowsSoAndItsMenuPlaysRewindsOrDeletesIt() {
        int remote = track("remote");
        String uri = ((TrackListAdapter)list.getAdapter()).getItem(remote).uri;
        // The app may already have registered a map under this name; otherwise one is made and
        // registered so the adapter can find it.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null) {
            cache = new AudioCacheMap(10, null);
            AudioCacheService.registerMap("audio_cache.dat", cache);
        }
        cache.setDownloaded(uri, true);
        cache.setProgress(uri, 5000);
        // Rows bind their download state only when rebound, so without this the downloaded mark
        // would not appear.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(View.VISIBLE, row(remote).findViewById(R.id.track_row_downloaded).getVisibility());
        // Once downloaded, a remote track loses groups 11, 12 and 15 and gains 14, 18 and 19.
        assertEquals("[4, 6, 14, 18, 19]", menuGroups(remote));
    }
}
