/*
 * Drives BluetoothLeService in the Robolectric host with TagStandIn and LockStandIn devices. It
 * checks connecting, alarms on leaving range or moving, silence in sleep hours and on home WiFi, a
 * lock password error, restarts by Receiver, reconnection, reports of a tag nobody owns, the
 * service's timer and scans, and overlapping alert sounds. Each test begins after AppTestBase has
 * given it a fresh host and a signed-in account, and setUp has switched on Bluetooth, location
 * permission and GPS. Devices are saved with own, the service is started, and advertise waits for
 * the first scan before the devices advertise. Time moves only through pass and passUntil, and
 * sounds are checked through the players list.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.mivevex.finder.host.BleDeviceStandIn;
import com.mivevex.finder.host.LockStandIn;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.host.TagStandIn;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.receiver.Receiver;
import com.mivevex.finder.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class BluetoothServiceTest extends AppTestBase {
    /**
     * The two addresses differ so that the tag and the lock can be told apart when both connect in
     * one test.
     */
    private static final String TAG_MAC = "C4:7F:51:00:00:01";
    private static final String LOCK_MAC = "C4:7F:51:00:00:02";

    private PrefsManager prefs;
    /**
     * The create listener in setUp fills this list in creation order, so players.get(0) is the
     * first player the app made during the test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        signIn("owner@example.com", "secret1");
        prefs = PrefsManager.singleInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The tones are assets: a data source is named by its place in the package, so each tone is known.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 600000 ms duration and no preparation delay, so a tone does not
        // end on its own during a test's waits and a STARTED player stays started until the app
        // stops it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void connectsOwnedDevicesAndAlertsWhenTagIsLeftBehind() throws Exception {
        TagStandIn tag = new TagStandIn(TAG_MAC);
        LockStandIn lock = new LockStandIn(LOCK_MAC, "123456");
        own(TAG_MAC, TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, "Keys", null);
        own(LOCK_MAC, TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE, "Bike", "123456");
        BluetoothLeService service = startBluetoothService();
        advertise(tag, lock);
        // Both devices must reach status 6 within 60 seconds of looper time before the alert
        // settings are changed.
        passUntil(() -> service.getTrackStatus(TAG_MAC) == 6 && service.getTrackStatus(LOCK_MAC) == 6, 60);

        // With sleep mode off and phone alert on for the tag, leaving range is expected to sound
        // tone index 2, which the test checks as the Siren asset.
        prefs.saveSleepMode(false);
        prefs.savePhoneAlert(TAG_MAC, true);
        prefs.saveAlertToneIndex(2);
        prefs.saveAlertTime(20);
        tag.goOutOfRange();
        passUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 10);
        assertEquals(tone("Siren"), players.get(0).getDataSource());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(BluetoothLeService.NOTIFICATION_ID_TRACK_DISCONNECTED));
        // A lost location is only expected once GPS fixes arrive; gpsFixesUntil feeds fixes at
        // 48.8566, 2.3522, and the latitude is compared within 1e-4.
        gpsFixesUntil(() -> prefs.getLastLostLocation(TAG_MAC) != null);
        assertEquals(48.8566, prefs.getLastLostLocation(TAG_MAC).getLatitude(), 1e-4);
    }

    @Test
    public void longPressOnTagRingsPhoneAndClickStopsIt() throws Exception {
        prefs.saveAlertToneIndex(4);
        TagStandIn tag = connectedTag();
        // Tone index 4 is expected to be Buzz. The short press that follows must take the player
        // to END, the state a player reaches once released.
        tag.longPressButton();
        passUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5);
        assertEquals(tone("Buzz"), players.get(0).getDataSource());
        tag.pressButton();
        passUntil(() -> players.get(0).getState() == ShadowMediaPlayer.State.END, 5);
    }

    @Test
    public void noAlarmInSleepHoursNorInsideSafeZone() throws Exception {
        TagStandIn tag = connectedTag();
        BluetoothLeService service = ServiceHost.running(BluetoothLeService.class);
        prefs.saveSleepMode(true);
        // Both sleep time calls pass 0. With sleep mode on, the test expects neither a sound nor a
        // disconnection notification within 10 seconds.
        prefs.saveSleepTime(true, 0);
        prefs.saveSleepTime(false, 0);
        tag.goOutOfRange();
        pass(10);
        assertTrue(players.isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(nm).getNotification(BluetoothLeService.NOTIFICATION_ID_TRACK_DISCONNECTED));

        // The tag returns and advertises again, and up to 120 looper seconds are allowed for
        // status 6 before the second case.
        tag.comeBack();
        advertise(tag);
        passUntil(() -> service.getTrackStatus(TAG_MAC) == 6, 120);
        prefs.saveSleepMode(false);
        // Safe zone is on with HomeNet as home WiFi, and WifiManager reports HomeNet as connected,
        // so this second drop must also stay silent.
        prefs.saveSafeZoneEnable(true);
        prefs.saveHomeWifiSsid("HomeNet", true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        tag.goOutOfRange();
        pass(10);
        assertTrue(players.isEmpty());
        assertEquals(null, shadowOf(nm).getNotification(BluetoothLeService.NOTIFICATION_ID_TRACK_DISCONNECTED));
    }

    @Test
    public void wrongLockPasswordShowsPasswordError() throws Exception {
        // The lock holds 654321 while own saves 123456, and the service is expected to reach
        // status 9 within 30 seconds.
        LockStandIn lock = new LockStandIn(LOCK_MAC, "654321");
        own(LOCK_MAC, TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE, "Bike", "123456");
        BluetoothLeService service = startBluetoothService();
        advertise(lock);
        passUntil(() -> service.getTrackStatus(LOCK_MAC) == 9, 30);
    }

    @Test
    public void receiverRestartsServiceOnBootAndRepeatAlarm() throws Exception {
        // A stored lastVersion and the BLE system feature are set before any broadcast is sent.
        app.getSharedPreferences("count", 0).edit().putString("lastVersion", "1.0").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Receiver.REPEAT_BROADCAST_RECEIVER_ACTION}) {
            app.sendBroadcast(new Intent(action));
            pass(1);
            // getNextStartedService consumes the start it returns, so each pass of the loop checks
            // the start caused by its own broadcast.
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(action, started);
            assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void reconnectsAfterADrop() throws Exception {
        TagStandIn tag = connectedTag();
        BluetoothLeService service = ServiceHost.running(BluetoothLeService.class);
        tag.goOutOfRange();
        // The first wait only needs the status to leave 6, within 5 seconds; the second allows 120
        // for the reconnect.
        passUntil(() -> service.getTrackStatus(TAG_MAC) != 6, 5);
        tag.comeBack();
        advertise(tag);
        passUntil(() -> service.getTrackStatus(TAG_MAC) == 6, 120);
    }

    @Test
    public void movingTagSoundsAlarmAndNotifies() throws Exception {
        TagStandIn tag = connectedTag();
        // The moving alert setup is expected to return 0 for the connected tag, and two seconds
        // pass before the tag moves.
        assertEquals(0, ServiceHost.running(BluetoothLeService.class).startCfgMovingAlertCfg(TAG_MAC, 1));
        pass(2);
        tag.move();
        passUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(BluetoothLeService.NOTIFICATION_ID_TRACK_MOVED));
    }

    @Test
    public void sightingOfSomeoneElsesTagIsReported() throws Exception {
        // No own call is made for this tag, so it belongs to no one in this account; the test
        // waits until the server has counted a report request.
        TagStandIn stranger = new TagStandIn(TAG_MAC);
        startBluetoothService();
        advertise(stranger);
        pass(6);
        gpsFixesUntil(() -> server.received("report") > 0);
    }

    /**
     * A second start soon after the service's timer ran leaves the timer going: a lost tag's
     * sightings are still asked for. The service reads the host's clock here, set to today.
     */
    @Test
    @Config(instrumentedPackages = "com.mivevex.finder.service")
    public void startCommandSoonAfterATickKeepsTheTimer() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        own(TAG_MAC, TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, "Keys", null);
        prefs.saveDeclareLost(TAG_MAC, true);
        startBluetoothService();
        // The first start must cause exactly one fetchlost request. The second start comes 5
        // seconds later, and after 50 minutes a further fetchlost must arrive.
        waitFor(() -> server.received("fetchlost") == 1);
        pass(5);
        app.startService(new Intent(app, BluetoothLeService.class));
        ServiceHost.serveStartedServices();
        pass(50 * 60);
        waitFor(() -> server.received("fetchlost") > 1);
    }

    /** A destroyed service starts no more scans, on the host's clock as above. */
    @Test
    @Config(instrumentedPackages = "com.mivevex.finder.service")
    public void destroyedServiceScansNoMore() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        own(TAG_MAC, TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, "Keys", null);
        BluetoothLeService service = startBluetoothService();
        // With no devices, advertise only waits until a scan has begun, so a scan is active when
        // onDestroy is called directly.
        advertise();
        service.onDestroy();
        pass(30 * 60);
        // After 30 minutes of looper time, no scan may be active.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    /** Two alerts in a row, the second while the first is still preparing: one sound, and the music volume comes back. */
    @Test
    public void secondAlertWhileTheFirstPreparesPlaysOneSound() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume 3 is set first and must be 3 again once both alerts have stopped.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        TagStandIn tag = connectedTag();
        tag.longPressButton();
        tag.longPressButton();
        passUntil(() -> players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED), 5);
        tag.pressButton();
        passUntil(() -> players.stream().noneMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED), 5);
        // Every player, not just the first, must be in END, so the player made for the second long
        // press was released too.
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Owns the tag with phone alert on, starts the service, and waits up to 30 seconds for status
     * 6 before returning the tag for the test to drive.
     */
    private TagStandIn connectedTag() throws Exception {
        TagStandIn tag = new TagStandIn(TAG_MAC);
        own(TAG_MAC, TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, "Keys", null);
        prefs.savePhoneAlert(TAG_MAC, true);
        BluetoothLeService service = startBluetoothService();
        advertise(tag);
        passUntil(() -> service.getTrackStatus(TAG_MAC) == 6, 30);
        return tag;
    }

    /**
     * The password is set only when one is given. saveNewTrack must return true, so a refused save
     * fails the test at once.
     */
    private void own(String mac, TrackR.TrackRDeviceType type, String name, String password) {
        TrackR track = new TrackR(type);
        track.setMacAddress(mac);
        track.setTrackName(name);
        if (password != null) {
            track.setTrackPassword(password);
        }
        assertTrue(prefs.saveNewTrack(track));
    }

    /** The devices come into range once the service scans (the host reports results as they are added). */
    private static void advertise(BleDeviceStandIn... devices) throws Exception {
        // Waits up to 10 looper seconds until the scanner has a scan callback, because advertising
        // before that would reach no scan.
        passUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10);
        for (BleDeviceStandIn device : devices) {
            device.advertise();
        }
    }

    /** The phone's GPS gives fixes until the condition holds; the location client hands them on in real time. */
    private void gpsFixesUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 30 fixes are sent, each followed by one looper second and 700 ms of real time
        // for the location client. Fix times step 10 seconds apart, so each fix is newer than the
        // one before.
        for (int i = 0; i < 30 && !condition.call(); i++) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(48.8566);
            here.setLongitude(2.3522);
            here.setAccuracy(5);
            here.setTime(1_700_000_000_000L + i * 10_000L);
            // Elapsed realtime is read from the clock that pass advances, so each fix carries the
            // host's current time.
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            pass(1);
            Thread.sleep(700);
        }
        assertTrue("no fix taken", condition.call());
    }

    private DataSource tone(String name) throws Exception {
        // The asset's descriptor and offset go through the transform set in setUp, so the result
        // compares equal to the source the player received for that tone.
        AssetFileDescriptor afd = app.getAssets().openFd(name + ".mp3");
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }


}
