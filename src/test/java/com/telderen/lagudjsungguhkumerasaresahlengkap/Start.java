/*
 * Service instances are created lazily, one per class, and reused both for bindings and for start
 * commands. runServices loops until no started intent remains, building a new IntentService for
 * each intent it hands over. For every launcher entry the screen is opened with the launcher's own
 * intent, services run, and the screen is printed and drawn. Playback is then stopped and the
 * screen torn down before the next entry, and finally every service is destroyed.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on the host: the launcher opens each screen, which starts its first track; the
 * now-playing text is printed and each screen drawn to target/<screen>.png. Robolectric runs no
 * services by itself, so this plays the host's part: it creates the services, answers their
 * bindings, hands them the intents started for them, and gives the shipped media to the media
 * player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Holds one instance per service class, so bindings and start commands reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Every source reports a one-minute duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Service player = service(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(player, AudioService.class), player.onBind(null));
        Service cache = service(AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(player, AudioCacheService.class), new ComponentName(cache, AudioCacheService.class), cache.onBind(null));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the content view's first child to be the list; any other view type makes this cast
        // throw.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Drawn after setup so the decor view has a laid-out size; a zero width or height would
        // make createBitmap throw.
        draw(launcher.getWindow().getDecorView(), "target/MainActivity.png");
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks with a null view and the position as id. The launcher's response is read back
            // as the next started activity.
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass, intent).setup();
            runServices();
            TextView title = (TextView) screen.get().findViewById(R.id.track_title);
            System.out.println(list.getItemAtPosition(i) + ": now playing " + title.getText());
            draw(screen.get().getWindow().getDecorView(), "target/" + screenClass.getSimpleName() + ".png");
            // stopped, the next screen starts its own first track
            screen.get().findViewById(R.id.stop).performClick();
            runServices();
            // Leaving the screen can start more intents, so they are run before the next entry
            // opens.
            screen.pause().stop().destroy();
            runServices();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /**
     * Creates the service on first request and returns the cached one after that.
     */
    private Service service(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Hands each intent started for a service to it, as Android would, until none is left. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // IntentServices get a fresh instance per intent and run synchronously. Intents with a
            // null action or ending ".START" are skipped.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else if (intent.getAction() != null && !intent.getAction().endsWith(".START")) {
                // (Robolectric lists bindings here too: those were answered at bindService)
                service(type).onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets handled work start the next intent before the loop
            // checks again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void draw(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path needs a target directory in the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
