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
    private static final String PACKAGE = "com.telderen.lagudjsungguhkumerasaresahlengkap.";
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Service player = service(PACKAGE + "AudioService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(player, player.getClass()), player.onBind(null));
        Service cache = service(PACKAGE + "AudioCacheService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(player, cache.getClass()), new ComponentName(cache, cache.getClass()), cache.onBind(null));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        draw(launcher.getWindow().getDecorView(), "target/MainActivity.png");
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            String name = intent.getComponent().getShortClassName().replace(".", "");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass, intent).setup();
            runServices();
            TextView title = (TextView) screen.get().findViewById(R.id.track_title);
            System.out.println(list.getItemAtPosition(i) + ": now playing " + title.getText());
            draw(screen.get().getWindow().getDecorView(), "target/" + name + ".png");
            // stopped, the next screen starts its own first track
            screen.get().findViewById(R.id.stop).performClick();
            runServices();
            screen.pause().stop().destroy();
            runServices();
        }
    }

    private Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    /** Hands each intent started for a service to it, as Android would, until none is left. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else if (intent.getAction() != null && !intent.getAction().endsWith(".START")) {
                // (Robolectric lists bindings here too: those were answered at bindService)
                service(type.getName()).onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void draw(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
