package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherOpensEachScreenByItsTitle() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {"Playlist 1", "Playlist 2", "Playlist 3"};
        String[] screens = {"Audio604817", "Audio604822", "Audio604830"};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            assertEquals(launcher.getPackageName() + "." + screens[i],
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
