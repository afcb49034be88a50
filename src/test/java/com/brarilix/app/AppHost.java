package com.brarilix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.brarilix.app.model.Recent;
import com.brarilix.app.service.AutomotiveMediaBrowserService;
import com.brarilix.app.service.BrariLixService;
import com.brarilix.app.service.RadioPlayerService;
import com.brarilix.app.util.StationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part only, as Android would do it: creates the app's services, hands their binders
 * to bindService and the intents that start them to onStartCommand, starts the activity that an
 * Intent names, and runs the main looper. Its test method is the README's start: the launcher,
 * then the station picked (-Dstation=N), printing what the screens show, against the stand-in
 * station servers of stubs/radio_server.py.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static BrariLixService brariLixService;
    public static RadioPlayerService radioPlayerService;
    public static AutomotiveMediaBrowserService mediaBrowserService;
    private static final List<ServiceController<?>> services = new ArrayList<>();
    private static int startId;

    /** Creates the content providers that the manifest declares, as Android does when the app's process starts. */
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /** Creates the three services and lets bindService reach them. */
    public static void startServices() {
        brariLixService = bind(BrariLixService.class, new Intent());
        radioPlayerService = bind(RadioPlayerService.class, new Intent());
        mediaBrowserService = bind(AutomotiveMediaBrowserService.class,
                new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
    }

    /** Destroys the services, newest first, as Android does when the app's process ends. */
    public static void stopServices() {
        for (int i = services.size() - 1; i >= 0; i--) services.get(i).destroy();
        services.clear();
    }

    private static <T extends Service> T bind(Class<T> service, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(service).create();
        services.add(controller);
        T created = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), created.onBind(intent));
        return created;
    }

    /** Starts the activity that the intent names, as the host does for startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Runs the main looper, in real time too, until the condition holds or the time is up; hands
     * each intent given to startService or startForegroundService to onStartCommand of its service.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                for (ServiceController<?> service : services) {
                    if (service.get().getClass().getName().equals(started.getComponent().getClassName())) {
                        service.get().onStartCommand(started, 0, ++startId);
                    }
                }
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        StationHelper.INSTANCE.setStreamsDomain("http://127.0.0.1");
        startProviders();
        startServices();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < stations.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) stations.getItemAtPosition(i);
            System.out.println(i + ". " + row.get("title") + " - " + row.get("description"));
        }
        int picked = Integer.getInteger("station", 0);
        stations.performItemClick(null, picked, picked);
        StationActivity station = start(shadowOf(launcher).getNextStartedActivity());
        String last = "";
        long end = System.currentTimeMillis() + Long.getLong("seconds", 40) * 1000;
        while (System.currentTimeMillis() < end) {
            runUntil(() -> false, 500);
            int button = shadowOf(station.findViewById(R.id.playButton).getBackground()).getCreatedFromResId();
            String shown = "== " + station.getTitle() + " [" + (button == R.drawable.pausebig ? "pause" : "play") + " button]\n"
                    + text(station, R.id.titleLabel) + " / " + text(station, R.id.artistLabel) + " / " + text(station, R.id.albumLabel);
            ListView recent = station.findViewById(android.R.id.list);
            for (int i = 0; i < recent.getCount(); i++) {
                Recent track = (Recent) recent.getItemAtPosition(i);
                shown += "\n  " + (i + 1) + ". " + track.getTitle() + " - " + track.getArtist();
            }
            if (!shown.equals(last)) System.out.println(shown);
            last = shown;
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
