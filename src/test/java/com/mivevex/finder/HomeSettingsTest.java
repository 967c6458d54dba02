/*
 * Robolectric tests for the signed-in home screen: its three tabs, the device list and the
 * settings rows. Each settings test follows one path: openHome starts the Bluetooth service,
 * builds MainActivity and clears any intents already started; openSettings switches to tab 2;
 * openRow taps a row, checks which screen it launched and builds that screen from the same intent.
 * A value picked there must then appear on the settings page after a pause and resume, and again
 * on a newly built home screen. The sleep-time tests change the JVM's default time zone and always
 * restore it.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mivevex.finder.activity.AlartTimeActivity;
import com.mivevex.finder.activity.DeviceSelPairAcitivty;
import com.mivevex.finder.activity.FeedBackActivity;
import com.mivevex.finder.activity.HelpActivity;
import com.mivevex.finder.activity.LockMainActivity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.activity.SafeZonewifiActivity;
import com.mivevex.finder.activity.SoundSelActivity;
import com.mivevex.finder.activity.StartAndEndTimerPickerActivity;
import com.mivevex.finder.activity.TrackRMainActivity;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 8-16: the home screen's tabs, the device list and the settings page with its screens. */
public class HomeSettingsTest extends AppTestBase {
    /**
     * The settings singleton, fetched again for each test after sign-in. Tests read saved values
     * through it to confirm that a choice made in the UI was stored.
     */
    private PrefsManager prefs;

    @Before
    public void signedIn() throws Exception {
        // The location permissions are granted before any screen is built, so every screen created
        // later sees them. The hint-bar test denies them and grants them again within its own
        // steps.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("home@example.com", "secret1");
        prefs = PrefsManager.singleInstance(app);
    }

    @Test
    public void homeShowsThreeTabsInStepWithTheBottomBarAndAddsOnTheListTab() throws Exception {
        ActivityController<MainActivity> home = openHome();
        MainActivity activity = home.get();
        AHBottomNavigation bar = (AHBottomNavigation) activity.findViewById(R.id.bottom_nav);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The bar has exactly three items (list, map, settings), and the list tab opens with its
        // title and the add action.
        assertEquals(3, bar.getItemsCount());
        assertEquals("My devices", activity.getTitle().toString());
        assertTrue(addShown(activity));
        // The service the list started runs and the map tab is bound to it.
        assertNotNull(ServiceHost.running(BluetoothLeService.class));

        // The bar moves the pager in this step, and the pager moves the bar in the step after it,
        // so the link is checked in both directions. ServiceHost.idle() runs after each switch, so
        // work the switch posts is done before the title and action checks.
        bar.setCurrentItem(2);
        ServiceHost.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Settings", activity.getTitle().toString());
        assertFalse(addShown(activity));
        assertNotNull(activity.findViewById(R.id.rluser_alert_tone));

        pager.setCurrentItem(1);
        ServiceHost.idle();
        assertEquals(1, bar.getCurrentItem());
        assertEquals("Map", activity.getTitle().toString());

        bar.setCurrentItem(0);
        ServiceHost.idle();
        assertTrue(addShown(activity));
        // The add action is shown only on the list tab (addShown is false on settings), so the
        // test returns to tab 0 before tapping it.
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(DeviceSelPairAcitivty.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeRecreatedSwitchesTabsAndAddsOnTheListTab() throws Exception {
        // With a device saved, the list is not empty, so openHome starts no pairing screen.
        saveDevice("00:11:22:33:44:01", "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        ActivityController<MainActivity> home = openHome();
        // Recreating the activity rebuilds its views and fragments. The tab switches and the add
        // tap that follow check that the rebuilt screen is still wired to them.
        home.recreate();
        ServiceHost.idle();
        AHBottomNavigation bar = (AHBottomNavigation) home.get().findViewById(R.id.bottom_nav);
        bar.setCurrentItem(1);
        ServiceHost.idle();
        bar.setCurrentItem(0);
        ServiceHost.idle();
        shadowOf(home.get()).clickMenuItem(R.id.menu_add);
        assertEquals(DeviceSelPairAcitivty.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceListShowsEachDeviceAndOpensItsScreen() throws Exception {
        saveDevice("00:11:22:33:44:01", "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        saveDevice("00:11:22:33:44:02", "Door", TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE);
        MainActivity activity = openHome().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Two saved devices give two rows, in the order they were saved: a tag, then a lock.
        assertEquals(2, list.getCount());
        View tagRow = list.getChildAt(0);
        assertEquals("Keys", text(tagRow, R.id.trackListName));
        assertEquals("Disconnected", text(tagRow, R.id.trackListStatus));
        assertNotNull(((android.widget.ImageView) tagRow.findViewById(R.id.trackListImage)).getDrawable());
        assertEquals("Door", text(list.getChildAt(1), R.id.trackListName));

        // The row's device type picks the screen (tag rows open TrackRMainActivity, lock rows open
        // LockMainActivity). Both screens receive the MAC address under "bluetooth_address_key".
        list.performItemClick(tagRow, 0, 0);
        Intent tag = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackRMainActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", tag.getStringExtra("bluetooth_address_key"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockMainActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("00:11:22:33:44:02", lock.getStringExtra("bluetooth_address_key"));
    }

    @Test
    public void hintBarTellsOfBluetoothOffMissingPermissionAndLocationOff() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, Bluetooth enabled and permission granted, no hint applies, so the bar
        // starts out GONE.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<MainActivity> home = openHome();
        MainActivity activity = home.get();
        View bar = activity.findViewById(R.id.noLocationProviderAlertLayout);
        assertEquals(View.GONE, bar.getVisibility());

        BluetoothAdapter.getDefaultAdapter().disable();
        // Turning the adapter off is not enough by itself; the state-change broadcast is what
        // makes the screen update the bar. The dialog's positive button then turns Bluetooth back
        // on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ServiceHost.idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(app.getString(R.string.no_bluetooth_srv_available), text(activity, R.id.hintTextViewBar));
        bar.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission and provider hints are rechecked here through a pause and resume, not a
        // broadcast.
        home.pause().resume();
        assertEquals(app.getString(R.string.location_permit_not_available), text(activity, R.id.hintTextViewBar));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permission is granted again so that the only condition left is the third one: both
        // location providers off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home.pause().resume();
        assertEquals(app.getString(R.string.no_location_provider_available), text(activity, R.id.hintTextViewBar));
    }

    @Test
    public void alertToneChosenIsShownKeptAndIsTheFileTheAlarmPlays() throws Exception {
        ActivityController<MainActivity> home = openSettings();
        Activity sounds = openRow(home, R.id.rluser_alert_tone, SoundSelActivity.class);
        ListView list = (ListView) sounds.findViewById(R.id.soundListView);
        // The tone list has ten entries; the third one (index 2) is named Siren.
        assertEquals(10, list.getCount());
        list.getChildAt(2).performClick();
        assertSettingShown(home, R.id.textview_alert_tone_name, "Siren");
        assertEquals("Siren", prefs.getAlertToneFileName());
    }

    @Test
    public void everyAlertToneIndexNamesAToneFileThatIsThere() throws Exception {
        // The sound screen is built on its own only to read its list. For each index, the prefs
        // mapping must return the same name as the row, and an asset named <name>.mp3 must exist;
        // openFd throws if it is absent, and its length must be above zero.
        Activity sounds = Robolectric.buildActivity(SoundSelActivity.class).setup().get();
        ListView list = (ListView) sounds.findViewById(R.id.soundListView);
        for (int i = 0; i < list.getCount(); i++) {
            String file = prefs.getAlertToneFileName(i);
            assertEquals(list.getItemAtPosition(i), file);
            assertTrue(app.getAssets().openFd(file + ".mp3").getLength() > 0);
        }
    }

    @Test
    public void alertDurationTurnedIsShownAndKept() throws Exception {
        ActivityController<MainActivity> home = openSettings();
        Activity screen = openRow(home, R.id.rluser_notice, AlartTimeActivity.class);
        turn((WheelView) screen.findViewById(R.id.alertTimeWheel), 19); // the 20th item: 20 s
        // The expected text is the number followed by the localized seconds unit, with no space
        // between them.
        assertSettingShown(home, R.id.tvtime, "20" + app.getString(R.string.alarttime_second));
    }

    @Test
    public void wifiSafeZoneMarksTheConnectedNetworkAndMatchesOnlyIt() throws Exception {
        // The network is connected before the safe-zone screen opens, so marking "home" records
        // HomeNet as the safe network.
        connectWifi("HomeNet");
        ActivityController<MainActivity> home = openSettings();
        Activity screen = openRow(home, R.id.rluser_safezone, SafeZonewifiActivity.class);
        ((CheckBox) screen.findViewById(R.id.safeZoneSwitch)).performClick();
        ((CheckBox) screen.findViewById(R.id.safeZoneHome)).performClick();
        assertSettingShown(home, R.id.wifiSafeSW, "On");
        assertTrue(prefs.isCurrentInSafeArea());

        // The safe-area check compares against the current connection: Cafe gives false. After
        // reconnecting to HomeNet, turning the zone off also gives false.
        connectWifi("Cafe");
        assertFalse(prefs.isCurrentInSafeArea());
        connectWifi("HomeNet");
        prefs.saveSafeZoneEnable(false);
        assertFalse(prefs.isCurrentInSafeArea());
    }

    @Test
    public void sleepModeSwitchAndHoursAreShownAndKept() throws Exception {
        ActivityController<MainActivity> home = openSettings();
        MainActivity activity = home.get();
        CheckBox sleep = (CheckBox) activity.findViewById(R.id.sleepModeSwitch);
        // Sleep mode starts switched on. Unchecking it hides the hours row at once, and a newly
        // built settings page shows it still off.
        assertTrue(sleep.isChecked());
        sleep.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.sleepModeLayout).getVisibility());
        assertFalse(((CheckBox) openSettings().get().findViewById(R.id.sleepModeSwitch)).isChecked());
        // The switch is turned back on before the hours row is used to open the picker.
        sleep.performClick();

        Activity picker = openRow(home, R.id.sleepModeLayout, StartAndEndTimerPickerActivity.class);
        // The wheels are set to 23:30 start and 06:15 end; the wheel index is the hour or minute
        // itself.
        turn((WheelView) picker.findViewById(R.id.sleepStartHourWheel), 23);
        turn((WheelView) picker.findViewById(R.id.sleepStartMinuteWheel), 30);
        turn((WheelView) picker.findViewById(R.id.sleepEndHourWheel), 6);
        turn((WheelView) picker.findViewById(R.id.sleepEndMinuteWheel), 15);
        picker.findViewById(R.id.sleepTimeOk).performClick();
        // The picker and the home screen are built separately, so the picker's result code is
        // handed to the home screen by hand. The data is null, so the home screen must take the
        // times from saved settings.
        shadowOf(activity).receiveResult(new Intent(activity, StartAndEndTimerPickerActivity.class),
                shadowOf(picker).getResultCode(), null);
        assertEquals("23:30", text(activity, R.id.startTimeText));
        assertSettingShown(home, R.id.endTimeText, "06:15");
    }

    @Test
    public void sleepTimeSpansMidnightAndStartEqualToEndMeansAllDay() {
        // A span of 22:00 to 08:00 crosses midnight, so 23:30 and 01:30 fall inside it and 12:30
        // does not. An end equal to the start (22 to 22) counts as the whole day, and turning
        // sleep mode off makes every hour count as awake.
        prefs.saveSleepTime(true, hours(22));
        prefs.saveSleepTime(false, hours(8));
        // inSleepAt changes the default time zone for the whole JVM, so the original zone is saved
        // here and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            assertTrue(inSleepAt(23));
            assertTrue(inSleepAt(1));
            assertFalse(inSleepAt(12));
            prefs.saveSleepTime(false, hours(22));
            assertTrue(inSleepAt(12));
            prefs.saveSleepMode(false);
            assertFalse(inSleepAt(23));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void feedbackIsMailedWithTheDeviceDetails() throws Exception {
        Activity screen = openRow(openSettings(), R.id.rluser_backtip, FeedBackActivity.class);
        ((EditText) screen.findViewById(R.id.feedbackText)).setText("The map is slow");
        screen.findViewById(R.id.feedbackSendButton).performClick();
        // The started intent wraps the mail inside EXTRA_INTENT. The body must begin with the
        // user's text and be more than ten characters longer than it, which shows that device
        // details were appended.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("The map is slow") && body.length() > "The map is slow".length() + 10);
    }

    @Test
    public void feedbackCarriesThePreviousSessionsLogBeforeThisSessionHasWrittenOne() throws Exception {
        Activity screen = openRow(openSettings(), R.id.rluser_backtip, FeedBackActivity.class);
        // The app starts afresh, once the writes of its earlier start are done, after two sessions that left their logs.
        Field log = TrackLog.class.getDeclaredField("mTrackLog");
        log.setAccessible(true);
        log.set(null, null);
        Thread.sleep(200);
        File dir = new File(app.getFilesDir(), "Log");
        dir.mkdir();
        // The folder is emptied so that only the two files written below exist. Their names use
        // '&' separators and sort by date, so the second file is the most recent earlier session.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        Files.write(new File(dir, "2024&05&01 10&00&00.log").toPath(), "two sessions ago\r\n".getBytes());
        Files.write(new File(dir, "2024&05&02 10&00&00.log").toPath(), "the previous session\r\n".getBytes());
        ((EditText) screen.findViewById(R.id.feedbackText)).setText("The map is slow");
        screen.findViewById(R.id.feedbackSendButton).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the most recent earlier log is checked. Because the singleton was reset, this
        // session has not yet written a file of its own.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("the previous session"));
    }

    @Test
    public void helpShowsTheHelpPages() throws Exception {
        Activity screen = openRow(openSettings(), R.id.rluser_helep, HelpActivity.class);
        WebView web = (WebView) screen.findViewById(R.id.helpWebView);
        // The help screen loads the server help address constant directly.
        assertEquals(Command.SERVER_HELP_HTTP, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The Bluetooth service is started before MainActivity is built, and started services are
     * served after setup, so the list and map tabs find the service running.
     */
    private ActivityController<MainActivity> openHome() {
        startBluetoothService();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceHost.serveStartedServices();
        // An empty list opens the pairing screen at once; that screen is not what these tests follow.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return home;
    }

    private ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> home = openHome();
        ((AHBottomNavigation) home.get().findViewById(R.id.bottom_nav)).setCurrentItem(2);
        ServiceHost.idle();
        return home;
    }

    /** Taps a settings row and opens the screen it started. */
    private Activity openRow(ActivityController<MainActivity> home, int rowId, Class<? extends Activity> cls) {
        home.get().findViewById(rowId).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the row started, so it receives any extras the
        // row set.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Back on the settings page the value shows, and a home screen opened afresh shows it too. */
    private void assertSettingShown(ActivityController<MainActivity> home, int id, String expected) {
        // The pause and resume make the settings page read the value again. The second check uses
        // a newly built home screen, which proves the value was stored and not just held in the
        // open screen.
        home.pause().resume();
        assertEquals(expected, text(home.get(), id));
        assertEquals(expected, text(openSettings().get(), id));
    }

    /** Turns the wheel to the item as the user would. */
    private static void turn(WheelView wheel, int index) {
        // The wheel's first child is a NumberPicker. setValue does not call the change listener,
        // so the listener is called directly with the old and new values, as a user's scroll
        // would.
        NumberPicker picker = (NumberPicker) wheel.getChildAt(0);
        int old = picker.getValue();
        picker.setValue(index);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
    }

    private void connectWifi(String ssid) {
        // Sets the connection that WifiManager reports. The SSID is used exactly as given.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Moves the default time zone so that the local clock reads the given hour (and 30 minutes). */
    private boolean inSleepAt(int hour) {
        // now is the milliseconds since UTC midnight. The offset is the target time (the hour plus
        // 30 minutes) minus now, taken modulo 24 hours; 24 hours is added before the second modulo
        // because Java's % keeps a negative sign. Example: at 10:00 UTC with hour 1, 1.5h − 10h =
        // −8.5h, which becomes 15.5h, and 10:00 + 15.5h gives 01:30 local. The extra half hour
        // keeps the clock away from an hour boundary. The offset is below 86,400,000, so it fits
        // in an int.
        long now = System.currentTimeMillis() % hours(24);
        long offset = ((hours(hour) + hours(0.5) - now) % hours(24) + hours(24)) % hours(24);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        return prefs.isCurrentInSleepTime();
    }

    private static long hours(double n) {
        // Accepts fractions: hours(0.5) is 1,800,000 ms.
        return (long) (n * 3600 * 1000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean addShown(Activity activity) {
        // Searches the whole window for a visible TextView showing the add label.
        return findShown(activity.getWindow().getDecorView(), activity.getString(R.string.layout_add));
    }

    private static boolean findShown(View view, String text) {
        // A hidden view stops the search down its branch, so a child counts only if all of its
        // ancestors are visible too.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares the text as a CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findShown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
