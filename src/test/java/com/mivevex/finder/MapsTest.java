/*
 * Robolectric tests of the map screens: the main screen's map tab, the per-device map opened from
 * a tag's locate button, and the screen that opens geo URIs as a marker. Before each test the user
 * signs in, Bluetooth is enabled and both location permissions are granted. fixesUntil is the
 * clock for most tests: it feeds the shadow LocationManager a GPS fix at the fixed phone position
 * and advances the main looper a second per step until a condition holds. connectedTag uses that
 * loop twice, first until the service has a BLE scan callback and then until the advertising tag
 * counts as connected.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mivevex.finder.activity.AmapActivity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.activity.ManualMarkActivity;
import com.mivevex.finder.activity.TrackRMainActivity;
import com.mivevex.finder.host.TagStandIn;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MapsTest extends AppTestBase {
    /**
     * Device address used as the key for the saved device, the stored places in prefs and the
     * service's connection check.
     */
    private static final String TAG_MAC = "C0:11:22:33:44:55";
    // Outside China, where the map keeps coordinates as they are.
    private static final double PHONE_LAT = 51.5007, PHONE_LON = -0.1246;
    /**
     * A stored place distinct from the phone's position in both latitude and longitude, so the
     * assertions can tell a marker at a saved place from one at the phone.
     */
    private static final double PLACE_LAT = 51.5033, PLACE_LON = -0.1196;
    /**
     * Shared prefs instance, taken after signIn in the setup method and used both to seed places
     * and to read back what the app stored.
     */
    private PrefsManager prefs;

    /**
     * Runs before every test, so each test starts signed in with Bluetooth on and no location
     * permission missing.
     */
    @Before
    public void signInWithLocation() {
        signIn("maps@example.com", "secret1");
        prefs = PrefsManager.singleInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Time passes (a second a step) until the condition holds; the phone gets a GPS fix each step. */
    private void fixesUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step, so no time passes if it already holds; at
        // most 60 fixes (60 simulated seconds) are sent before the assertion fails.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 60);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(PHONE_LAT);
            fix.setLongitude(PHONE_LON);
            fix.setAltitude(12);
            fix.setAccuracy(5);
            // Both the wall-clock time and the elapsed-realtime stamp are set from the current
            // clocks, so the fix looks fresh to code that compares against either one.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 8);
            fix.setExtras(extras);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // idleFor moves Robolectric's clock one second and runs the main-looper tasks that
            // fall due; the real 20 ms sleep gives background threads time to act on them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    /** A connected tag "Keys" under the running service. */
    private TagStandIn connectedTag() throws Exception {
        // The device is saved before the service starts; advertise is called only once the scanner
        // holds a callback, and the helper returns only after the service reports the tag
        // connected.
        TagStandIn tag = new TagStandIn(TAG_MAC);
        saveDevice(TAG_MAC, "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        BluetoothLeService service = startBluetoothService();
        fixesUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .isEmpty());
        tag.advertise();
        fixesUntil(() -> service.isTrackConnected(TAG_MAC));
        return tag;
    }

    /**
     * Every map screen here is expected to host its MapView under R.id.map; the helper reads the
     * AMap from that view.
     */
    private static AMap mapOf(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** The screen is drawn once, as a display does (the map reports itself loaded on its first draw). */
    private static void draw(Activity activity) {
        // Bitmap.createBitmap rejects a zero width or height, which a decor view that has not been
        // laid out can have, hence the floor of 1 pixel.
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
        // Runs whatever the draw posted to the main looper, so the map's load handling has
        // finished before markers are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device markers (the phone's own dot has no title). */
    private static List<Marker> deviceMarkers(AMap map) {
        // Collects every on-screen marker whose title is non-null; titled markers are what the
        // tests count as device markers.
        List<Marker> devices = new ArrayList<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getTitle() != null) {
                devices.add(marker);
            }
        }
        return devices;
    }

    @Test
    public void mapTabShowsStoredPlacesAndThePhone() throws Exception {
        // Two devices are saved but only Keys gets a stored place, so exactly one device marker is
        // expected.
        saveDevice(TAG_MAC, "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        saveDevice("C0:11:22:33:44:66", "Bag", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);   // no stored place: no marker
        // Argument order is time, longitude, latitude; the time 1000 reappears in the expected
        // title "Keys\n" plus its literal form.
        prefs.saveLastLostInfo(TAG_MAC, 1000, PLACE_LON, PLACE_LAT, null);
        startBluetoothService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_nav)).setCurrentItem(1);
        AMap map = mapOf(main);
        // The phone's dot only appears once a fix has been delivered, so time is advanced until
        // the map has a location.
        fixesUntil(() -> map.getMyLocation() != null);

        assertEquals(PHONE_LAT, map.getMyLocation().getLatitude(), 1e-6);
        List<Marker> devices = deviceMarkers(map);
        assertEquals(1, devices.size());
        assertEquals("Keys\n" + Utils.convertTimeStampToLiteral(1000), devices.get(0).getTitle());
        assertEquals(PLACE_LON, devices.get(0).getPosition().longitude, 1e-6);
    }

    @Test
    public void locateShowsAConnectedTagWhereThePhoneIs() throws Exception {
        connectedTag();
        Activity tagScreen = Robolectric.buildActivity(TrackRMainActivity.class,
                new Intent(app, TrackRMainActivity.class).putExtra("bluetooth_address_key", TAG_MAC)).setup().get();
        // Tapping locate must start AmapActivity with the tag's address under "device_address";
        // the captured intent is then used to build that screen.
        tagScreen.findViewById(R.id.track_main_locate).performClick();
        Intent locate = shadowOf(tagScreen).getNextStartedActivity();
        assertEquals(AmapActivity.class.getName(), locate.getComponent().getClassName());
        assertEquals(TAG_MAC, locate.getStringExtra("device_address"));

        AMap map = mapOf(Robolectric.buildActivity(AmapActivity.class, locate).setup().get());
        // For a connected tag the marker sits at the phone's fix, and the same fix is stored as
        // the tag's last lost location.
        fixesUntil(() -> !deviceMarkers(map).isEmpty());
        assertEquals(PHONE_LAT, deviceMarkers(map).get(0).getPosition().latitude, 1e-6);
        assertEquals(PHONE_LAT, prefs.getLastLostLocation(TAG_MAC).getLatitude(), 1e-6);
    }

    @Test
    public void leftBehindTagGetsThePhoneFixAsItsLastPlace() throws Exception {
        // Once the connected tag leaves range, the next phone fix is expected to be saved as its
        // place, with both coordinates equal to the phone's.
        TagStandIn tag = connectedTag();
        tag.goOutOfRange();
        fixesUntil(() -> prefs.getLastLostLocation(TAG_MAC) != null);
        Location place = prefs.getLastLostLocation(TAG_MAC);
        assertEquals(PHONE_LAT, place.getLatitude(), 1e-6);
        assertEquals(PHONE_LON, place.getLongitude(), 1e-6);
    }

    @Test
    public void geoUriOpensTheMarkScreenWithItsMarker() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + PLACE_LAT + "," + PLACE_LON + "?z=16"))
                .putExtra("name", "Parked car");
        // Checks that the manifest routes an ACTION_VIEW geo URI to ManualMarkActivity before
        // building it; the "name" extra becomes the marker title.
        assertEquals(ManualMarkActivity.class.getName(), app.getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // setClass makes the intent explicit so Robolectric builds exactly that activity with the
        // geo data kept.
        view.setClass(app, ManualMarkActivity.class);
        List<Marker> markers = deviceMarkers(mapOf(Robolectric.buildActivity(ManualMarkActivity.class, view)
                .setup().get()));
        assertEquals(1, markers.size());
        assertEquals("Parked car", markers.get(0).getTitle());
        assertEquals(PLACE_LAT, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(PLACE_LON, markers.get(0).getPosition().longitude, 1e-6);
    }

    @Test
    public void unreadableOrInvalidLocationsCloseTheMarkScreen() {
        // Cases: the zero point, latitude 95 beyond 90, longitude 181 beyond 180, words instead of
        // numbers, a missing longitude, and a non-geo scheme; only create() runs before finishing
        // is checked.
        for (String uri : new String[] {"geo:0,0", "geo:95.0,10.0", "geo:10.0,181.0", "geo:north,east",
                "geo:51.5", "http://example.com/51.5,-0.1"}) {
            Activity mark = Robolectric.buildActivity(ManualMarkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
            assertTrue(uri, mark.isFinishing());
        }
    }

    @Test
    public void locateBeforeTheServiceRunsClosesTheMapScreen() {
        // No service has been started in this test, and create() alone is enough for the screen to
        // finish; destroy then tears it down.
        ActivityController<AmapActivity> amap = Robolectric.buildActivity(AmapActivity.class,
                new Intent(app, AmapActivity.class).putExtra("device_address", TAG_MAC)).create();
        assertTrue(amap.get().isFinishing());
        amap.destroy();
    }

    @Test
    public void markerTitleTellsFoundByOthersOrLostTime() {
        saveDevice(TAG_MAC, "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        startBluetoothService();
        String found = app.getString(R.string.found_by_others_at_format);
        // {lost time, found-by-others time} -> title
        long[][] times = {{-1, -1}, {1000, 1500}, {1500, 1500}, {2000, 1500}, {-1, 1500}};
        String[] expected = {"Keys", "Keys " + found + "\n" + Utils.convertTimeStampToLiteral(1500),
                "Keys " + found + "\n" + Utils.convertTimeStampToLiteral(1500),
                "Keys\n" + Utils.convertTimeStampToLiteral(2000),
                "Keys " + found + "\n" + Utils.convertTimeStampToLiteral(1500)};
        for (int i = 0; i < times.length; i++) {
            // Each row overwrites the same device's times and place before a fresh AmapActivity is
            // built, so every iteration sees only its own row.
            prefs.saveLastLocFoundByOthers(TAG_MAC, times[i][1], PLACE_LON, PLACE_LAT);
            prefs.saveLastLostTime(TAG_MAC, times[i][0]);
            prefs.saveLastLostLocation(TAG_MAC, PLACE_LON, PLACE_LAT, null);
            Activity amap = Robolectric.buildActivity(AmapActivity.class,
                    new Intent(app, AmapActivity.class).putExtra("device_address", TAG_MAC)).setup().get();
            // The marker is checked only after a draw, since the map reports itself loaded on its
            // first draw.
            draw(amap);
            List<Marker> markers = deviceMarkers(mapOf(amap));
            assertEquals(1, markers.size());
            assertEquals(expected[i], markers.get(0).getTitle());
        }
    }
}
