/*
 * Tests that the launcher lists the three screens by title and opens each one, and that the home
 * (Up) item on each screen returns to the launcher. For the second test, AudioService and
 * AudioCacheService are created and their binders are registered with the shadow application, so
 * the screens' bindService calls connect while they are set up. The services are destroyed at the
 * end.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherOpensEachScreenByItsTitle() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is the first child of the content frame, which is the view the launcher set as
        // its content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Titles, screen names and list positions line up by index, and each expected class name
        // is the package plus the screen name.
        String[] titles = {"Playlist 1", "Playlist 2", "Playlist 3"};
        String[] screens = {"Audio604817", "Audio604822", "Audio604830"};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            // A click with no view starts one activity. getNextStartedActivity takes it off the
            // queue, so each pass of the loop sees only its own start.
            list.performItemClick(null, i, i);
            assertEquals(launcher.getPackageName() + "." + screens[i],
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void upFromAScreenComesBackToTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // Created but not started. Only their onBind binders are needed, for the shadow
        // application to return when the screens bind.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        // The cache service is matched by its intent rather than only its component name, and both
        // forms return the binder made above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        for (Class<? extends Activity> screenClass
                : Arrays.asList(Audio604817.class, Audio604822.class, Audio604830.class)) {
            // setup runs create, start and resume. Idling afterwards delivers the posted service
            // connections before the menu is clicked.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Activity screen = controller.get();
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            // The Up intent must target MainActivity with CLEAR_TOP set, and the screen must
            // finish itself.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
            // Closing destroys this screen before the next class is built.
            controller.close();
        }
        // their receivers stay in the process-wide LocalBroadcastManager until they go
        audio.destroy();
        cache.destroy();
    }
}
