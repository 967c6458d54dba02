// Stand-in for the part of the Android host that Robolectric leaves out: Robolectric only records
// startService and bindService, so this creates each service that the app started, hands the
// created service's binder to later bindService calls, and lets queued time pass.
package com.mivevex.finder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

public final class ServiceHost {
    private static final Map<String, Service> sRunning = new HashMap<>();

    private ServiceHost() {
    }

    /** Starts (once) every service that the app asked for, delivering each start intent. */
    public static void serveStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            Service service = sRunning.get(name.getClassName());
            if (service != null && shadowOf(service).isStoppedBySelf()) {
                // A service that stopped itself is gone; the next start creates it anew.
                service.onDestroy();
                service = null;
            }
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                    service = controller.get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                sRunning.put(name.getClassName(), service);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app, service.getClass()), name, service.onBind(intent));
            }
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> cls) {
        return (T) sRunning.get(cls.getName());
    }

    /** Lets the main looper run what is due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the services of the previous test (each Robolectric test has a new application). */
    public static void reset() {
        sRunning.clear();
    }
}
