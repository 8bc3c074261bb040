/*
 * Tests Playlist on its own: stepping forward and back under each repeat mode, shuffle order, the
 * three ways of comparing playlists, index lookups, building from resource arrays, and the
 * AudioItem parcel round trip. screen() wraps a context so that it returns PlaylistManagerTest's
 * fake arrays. playlist() builds n asset tracks named t0.mp3, t1.mp3 and so on. walk() steps four
 * times and records each result next to the index it reached.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static Context screen(Context base, String listUrl) {
        Resources arrays = PlaylistManagerTest.arrays(base, listUrl);
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        };
    }

    private static Playlist playlist(String id, int size) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, null);
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        // The file names are reused as titles and descriptions, and every track is typed "asset".
        return builder.expand(files, files, files, types).build();
    }

    private static String walk(Playlist p, boolean forward, Playlist.AdvanceReason reason) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each step appends the boolean result and the index reached, so "true1" means the
            // move succeeded and the index is now 1.
            s.append(forward ? p.next(reason) : p.previous()).append(p.getCurrentIndex()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = playlist("a", 3);
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, a manual next from 0 reaches 1 and then 2; after that next returns
        // false and the index stays on the last track. previous works the same way down to 0.
        assertEquals("true1 true2 false2 false2", walk(p, true, Playlist.AdvanceReason.MANUAL));
        assertEquals("true1 true0 false0 false0", walk(p, false, null));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track when it completes. A MANUAL next ignores it and
        // behaves as if repeat were off.
        assertEquals("true0 true0 true0 true0", walk(p, true, Playlist.AdvanceReason.COMPLETED));
        assertEquals("true1 true2 false2 false2", walk(p, true, Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps at both ends: forward from 2 gives 0, 1, 2, 0, and backward from 0
        // gives 2, 1, 0, 2.
        assertEquals("true0 true1 true2 true0", walk(p, true, Playlist.AdvanceReason.COMPLETED));
        assertEquals("true2 true1 true0 true2", walk(p, false, null));
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceFromTheCurrentOne() {
        Playlist p = playlist("a", 8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track at 5. Completing tracks then visits each of the other
        // 7 exactly once before next returns false.
        p.shuffle();
        assertEquals(5, p.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(7, played.size());
        assertFalse(played.contains(5));
        // Switched back to SEQUENTIAL, a next from 5 again goes to 6.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(5);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(6, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistIdenticalAndSameOrder() {
        Playlist p = playlist("a", 3);
        Playlist twin = playlist("a", 3);
        // matches compares only ids: a one-track playlist with id "a" matches, and a three-track
        // one with id "b" does not.
        assertTrue(p.matches(playlist("a", 1)) && !p.matches(playlist("b", 3)));
        assertTrue(p.isIdentical(twin) && p.hasSameOrder(twin));
        assertFalse(p.isIdentical(playlist("a", 1)) || p.hasSameOrder(playlist("a", 1)));
        // Moving the twin's current index breaks isIdentical but leaves hasSameOrder true, so only
        // isIdentical depends on the current index.
        twin.setCurrentIndex(2);
        assertFalse(p.isIdentical(twin));
        assertTrue(p.hasSameOrder(twin));
        // The twin's item is a different object, yet it is found at index 2 of p. indexOfUri
        // returns -1 for a URI that is not in the list.
        assertEquals(2, p.indexOfItem(twin.getCurrentItem()));
        assertEquals(1, p.indexOfUri("t1.mp3"));
        assertEquals(-1, p.indexOfUri("x.mp3"));
    }

    @Test
    public void resourcesGiveTheTracksAndTellExpandable() {
        Context screen = screen(app, "http://host.test/list.m3u");
        // With a list URL in the files row isExpandable is true, and with an empty URL it is
        // false.
        assertTrue(Playlist.isExpandable(screen, 4, 1));
        assertFalse(Playlist.isExpandable(screen(app, ""), 4, 1));
        // Without expanding, the "playlist" row is left out, leaving two items: the asset a.mp3
        // and the live radio stream.
        Playlist p = new Playlist.PlaylistBuilder(screen).fromResources(screen, 1, 2, 3, 4).build();
        assertEquals(2, p.size());
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).hasShareableUri() && !p.getItem(0).isDownloadable());
        assertTrue(p.getItem(1).streamType.isLiveStream() && p.getItem(1).hasShareableUri());
        assertEquals("Radio", p.getItem(1).title);
        Parcel parcel = Parcel.obtain();
        p.getItem(1).writeToParcel(parcel, 0);
        // The read position is rewound to 0 so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSame(p.getItem(1), AudioItem.CREATOR.createFromParcel(parcel)));
        // An item is not the same as AudioItem.empty(), and areSame returns false when either side
        // is null.
        assertFalse(p.getItem(1).isSameAs(AudioItem.empty()) || AudioItem.areSame(p.getItem(0), null));
    }
}
