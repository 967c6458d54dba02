package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mivevex.finder.dao.TrackRTable;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.host.ServerStandIn;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.LoginCommand;
import com.mivevex.finder.network.RegisterCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.AlertPlayer;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TrackLocationMgr;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.WiFiManager;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Each test gets a fresh app with the server stand-in behind it and the host's service part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ServerStandIn server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        // The app's singletons outlive Robolectric's per-test application; start each test clean.
        for (Class<?> cls : new Class<?>[] {PrefsManager.class, TrackRTable.class, AlertPlayer.class,
                TrackLocationMgr.class, CsstSHImageData.class, AppBackgroundRecord.class, WiFiManager.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ServiceHost.reset();
        server = ServerStandIn.start();
        Command.SERVER_API_URL = server.apiUrl();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Creates the account on the server and signs in as LoginActivity does. */
    protected void signIn(String email, String password) {
        RegisterCommand reg = new RegisterCommand(app, email, password, "1", "1.0");
        reg.execTask();
        PrefsManager prefs = PrefsManager.singleInstance(app);
        prefs.savePassword(password);
        LoginCommand login = new LoginCommand(app, email, "1.0", "", null);
        login.execTask();
        assertTrue("login", login.success());
        prefs.saveEmail(email);
        prefs.loginUser(login.getUid());
    }

    /** The app's settings and devices as a restarted app reads them from its files. */
    protected PrefsManager reopenPrefs() throws Exception {
        Field instance = PrefsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PrefsManager.singleInstance(app);
    }

    /** A device saved as the editor saves a newly paired one. */
    protected TrackR saveDevice(String mac, String name, TrackR.TrackRDeviceType type) {
        TrackR track = new TrackR(type);
        track.setMacAddress(mac);
        track.setTrackName(name);
        assertTrue(PrefsManager.singleInstance(app).saveNewTrack(track));
        return track;
    }

    /**
     * Starts BluetoothLeService as the device list (or Receiver at boot) does, and has the host
     * create it; the app's screens then bind it (Robolectric binds only a service that runs).
     */
    protected BluetoothLeService startBluetoothService() {
        app.startService(new Intent(app, BluetoothLeService.class));
        ServiceHost.serveStartedServices();
        return ServiceHost.running(BluetoothLeService.class);
    }

    /** Lets the app's and the devices' time pass. */
    protected static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets time pass a second at a time, with a moment for worker threads, until the condition holds. */
    protected static void passUntil(Callable<Boolean> condition, int maxSeconds) throws Exception {
        for (int i = 0; i < maxSeconds && !condition.call(); i++) {
            pass(1);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static boolean dialogShowing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    protected static void clickOk(String message) throws Exception {
        waitFor(() -> dialogShowing(message));
        confirm();
    }

    /** Taps OK on the dialog shown last. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Builds the activity for this intent, as the system would. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ServiceHost.idle();
        return screen;
    }

    /** Builds the activity that the app started next. */
    protected <T extends Activity> T next(Class<T> cls) {
        return open(cls, shadowOf(app).getNextStartedActivity());
    }

    /** The next start of an activity of this class among those the app asked for. */
    protected Intent started(Class<? extends Activity> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
