package ru.mibevia.parom;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.repository.FerriesRepository;
import ru.mibevia.parom.model.repository.NewsRepository;
import ru.mibevia.parom.model.repository.PoiRepository;
import ru.mibevia.parom.model.repository.UsersRepository;

import static org.robolectric.Shadows.shadowOf;

/** The host's parts Robolectric leaves out: running the services the app starts, and ending the
 * app's process (its singletons) after a test. */
public final class Host {

    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    /** Delivers every start so far to the services of the given classes (one instance per class,
     * as Android keeps one; other starts are dropped), idles, and repeats while they start more. */
    @SafeVarargs
    public final void runServices(Class<? extends Service>... classes) {
        final List<Class<? extends Service>> wanted = Arrays.asList(classes);
        final Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // broadcasts and posted starts reach the services once the main looper runs
            ShadowLooper.idleMainLooper();
            boolean delivered = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final Class<?> cls = intent.getComponent() == null ? null : find(wanted, intent.getComponent().getClassName());
                if (cls != null) {
                    Service service = running.get(cls);
                    if (service == null) {
                        running.put(cls, service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get());
                    }
                    service.onStartCommand(intent, 0, ++startId);
                    delivered = true;
                }
            }
            if (!delivered) {
                return;
            }
            AppRun.settle();
        }
    }

    /** Ends the app's process, as Android does between runs: drops the singletons that keep a
     * test's settings, profile, news cache and map data (with its application, location manager and
     * clock) for the next test's app. */
    public static void endProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{SettingsManager.class, NewsRepository.class,
                FerriesRepository.class, PoiRepository.class, UsersRepository.class}) {
            final Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static Class<?> find(List<Class<? extends Service>> classes, String name) {
        for (Class<?> cls : classes) {
            if (cls.getName().equals(name)) {
                return cls;
            }
        }
        return null;
    }
}
