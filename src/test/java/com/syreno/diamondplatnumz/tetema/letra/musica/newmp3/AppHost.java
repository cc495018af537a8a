package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Host helper: plays the system's part under Robolectric, which does not run services by itself.
 * It creates each started or bound service once, delivers the started intents to it (IntentServices
 * handle them on their own worker thread), hands the real binders to bindService, and answers
 * MediaPlayer's data sources with a short track.
 */
public final class AppHost {
    public static final String PACKAGE = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3";
    /** Length of every track the host's media player plays. */
    public static final int TRACK_MILLIS = 3000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * An identity set, because a bind records the very same Intent object again. That instance
     * runs once, while equal but distinct intents each run.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Grows with each delivery, so every start gets a fresh id as it would from the system.
     */
    private int startId;

    public AppHost() {
        // Runs before any service is created, so the new services see empty statics.
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source gets the same 3 s length and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        AudioService player = service(AudioService.class);
        // Binds to AudioService get this instance's binder, so bound clients and started intents
        // reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        AudioCacheService cache = service(AudioCacheService.class);
        // Keyed by the action-less intent the app binds with, which deliver skips as a start.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));
    }

    /**
     * Robolectric keeps the app's classes loaded from test to test, so the statics an earlier test filled
     * (the registered cache maps, the managers' playlists, Playlist's context) are cleared as a new process has them.
     */
    private static void freshProcess() {
        Audio488818_PlaylistManager.setCurrentPlaylist(null);
        Audio488828_PlaylistManager.setLoadedPlaylist(null);
        Audio488868_PlaylistManager.setCurrentPlaylist(null);
        try {
            for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
                    Playlist.class.getDeclaredField("appContext")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Keyed by class name so deliver can find the controller from an intent's component.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Opens the screen the way its launcher entry does, after checking the manifest declares one. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                launcher.setClassName(PACKAGE, screen.getName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /** Delivers every intent started so far, then runs the main looper until it is idle. */
    public void settle() {
        Intent intent;
        // Delivering an intent can start more services and post more work, so this repeats until
        // no start is pending.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ((intent = shadowOf(app).peekNextStartedService()) != null);
    }

    /** Settles until the condition holds, waiting for worker threads; fails after 10 s. */
    public void await(String what, BooleanSupplier condition) {
        // Uses wall-clock time rather than the looper's, because worker threads run in real time.
        long wallEnd = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > wallEnd) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // Gives IntentService worker threads time to run before settling again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric records bindService intents among the started ones, but a bind starts nothing. The app starts
     * AudioCacheService with an action and binds it without one, or binds with an intent it has just started:
     * those are skipped. (The cache's helper services are started without an action.)
     */
    private void deliver(Intent intent) {
        boolean cacheBind = intent.getAction() == null
                && intent.getComponent().getClassName().equals(AudioCacheService.class.getName());
        if (cacheBind || !delivered.add(intent)) {
            return;
        }
        String name = intent.getComponent().getClassName();
        try {
            service(Class.forName(name).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked")
        ServiceController<Service> controller = (ServiceController<Service>) services.get(name);
        // Start ids begin at 1, as the system's do.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
