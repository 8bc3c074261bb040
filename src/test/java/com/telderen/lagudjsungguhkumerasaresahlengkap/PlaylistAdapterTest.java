/*
 * Builds the Audio604817 playlist from its resource arrays, shows it in a RecyclerView through
 * PlaylistAdapter with listeners that only record positions, and forces a layout pass at a fixed
 * size. The second row must show "Tone C", and a tap and a long press on it must each report
 * position 1 exactly once.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void aTapPlaysTheRowAndALongPressOpensItsContextMenu() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Audio604817_track_files,
                R.array.Audio604817_track_titles, R.array.Audio604817_track_descriptions, R.array.Audio604817_track_types).build();
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The tap listener receives the row position. The context-menu listener ignores the menu
        // and records the position.
        recycler.setAdapter(new PlaylistAdapter(activity, taps::add, (menu, position) -> menus.add(position),
                playlist, R.layout.audio_list_row_audio604817));
        activity.setContentView(recycler);
        // Rows are only created during layout, so measuring and laying out at 480x800 by hand
        // gives the RecyclerView children to inspect.
        recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // The list is not scrolled, so child 1 is adapter position 1.
        View row = recycler.getChildAt(1);
        assertEquals("Tone C", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        row.performLongClick();
        assertEquals(Arrays.asList(1), taps);
        assertEquals(Arrays.asList(1), menus);
    }
}
