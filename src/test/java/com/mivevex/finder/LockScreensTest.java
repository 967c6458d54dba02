package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivevex.finder.activity.AmapActivity;
import com.mivevex.finder.activity.ChangeMosPasswordActivity;
import com.mivevex.finder.activity.LockDetailActivity;
import com.mivevex.finder.activity.LockMainActivity;
import com.mivevex.finder.activity.LockModifyPwdActivity;
import com.mivevex.finder.activity.LockerEditAcitvity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.activity.SeperationAlertActivity;
import com.mivevex.finder.fragment.LockFirstFragment;
import com.mivevex.finder.host.LockStandIn;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.BindCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LockScreensTest extends AppTestBase {
    private static final String MAC = "A4:C1:38:00:00:01";
    private LockStandIn lock;
    private PrefsManager prefs;
    private BluetoothLeService service;

    /** A signed-in user with the lock saved and bound as pairing leaves it, and the service running. */
    private void startWithLock() {
        signIn("lock@example.com", "secret1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs = PrefsManager.singleInstance(app);
        TrackR track = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE);
        track.setMacAddress(MAC);
        track.setTrackPassword("123456");
        track.setTrackType(20);
        track.setTrackName("Door");
        assertTrue(prefs.saveNewTrack(track));
        prefs.saveTrackPicChg(MAC, prefs.createPicID(track.getPicID()), 20);
        // The server binding is made as pairing would make it, and its success is checked right
        // after execTask returns.
        BindCommand bind = new BindCommand(app, "Door", MAC, "20");
        bind.execTask();
        assertTrue(bind.success());
        lock = new LockStandIn(MAC, "123456");
        service = startBluetoothService();
    }

    /** The service scans two seconds after it starts; the lock advertises while it does. */
    private void connect() throws Exception {
        // pass(3) is applied before advertise, so the lock starts advertising only after the
        // service's first scan can have begun. The test then polls for up to 30 until the service
        // reports the lock connected.
        pass(3);
        lock.advertise();
        passUntil(() -> service.isTrackConnected(MAC), 30);
    }

    /** Opens the lock screen as a tap on its row in the device list does. */
    private LockMainActivity openFromList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceHost.serveStartedServices();
        connect();
        ListView list = (ListView) main.findViewById(R.id.listview);
        // The list's rows are not laid out, so populateItems creates them before row 0 is used.
        // The lock is the only saved device, so row 0 is the lock.
        shadowOf(list).populateItems();
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        return next(LockMainActivity.class);
    }

    /** The intent the device list sends for the lock's row. */
    private LockMainActivity openLockScreen() {
        return open(LockMainActivity.class, new Intent(app, LockMainActivity.class).putExtra("bluetooth_address_key", MAC));
    }

    private static Button button(LockMainActivity screen, int which) {
        // The lock screen's first fragment holds both action buttons. In the tests, button 1
        // locks, unlocks or locates, and button 2 rings, declares the lock lost or revokes that.
        LockFirstFragment page = (LockFirstFragment) screen.getSupportFragmentManager().getFragments().get(0);
        return which == 1 ? page.mLockButton1 : page.mLockButton2;
    }

    private static int picture(Activity screen, int id) {
        // Pictures are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A tap on a check box (the screens act only on pressed boxes). */
    private static void tap(Activity screen, int id) {
        CheckBox box = (CheckBox) screen.findViewById(id);
        box.setPressed(true);
        box.performClick();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog yet, this gives a blank title instead of failing, so the polling
        // conditions that use it simply stay false.
        return dialog == null ? "" : shadowOf(dialog).getTitle().toString();
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    @Test
    public void lockScreenShowsStateAndLockSurvivesRestart() throws Exception {
        startWithLock();
        LockMainActivity screen = openFromList();
        // Once connected, the screen shows the connected text, the locked picture and the level-4
        // battery icon in the menu. The menu is built and prepared by hand to read that icon.
        assertEquals(screen.getString(R.string.connected), text(screen, R.id.lock_distanceText));
        assertEquals(R.drawable.locked, picture(screen, R.id.lock_r_photo));
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertEquals(R.drawable.battery_4, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());

        assertEquals(screen.getString(R.string.Unlock_button), button(screen, 1).getText().toString());
        button(screen, 1).performClick();
        passUntil(() -> screen.getString(R.string.Lock_button).equals(button(screen, 1).getText().toString()), 30);
        assertFalse(lock.isLocked());
        assertEquals(R.drawable.unlocked, picture(screen, R.id.lock_r_photo));

        // The app restarts while the lock is away: the saved state is shown.
        lock.goOutOfRange();
        // Restart sequence: take the lock out of range, close the screen, destroy the service,
        // reload the settings, reset the hosted services, then start a new service. The reopened
        // screen is never connected, so the unlocked picture must come from saved state.
        pass(1);
        screen.finish();
        service.onDestroy();
        reopenPrefs();
        ServiceHost.reset();
        service = startBluetoothService();
        assertEquals(R.drawable.unlocked, picture(openLockScreen(), R.id.lock_r_photo));
    }

    /** The lock screen handed another lock's address (a new intent) shows that lock. */
    @Test
    public void lockScreenTakesAnotherLocksIntent() {
        startWithLock();
        saveDevice("A4:C1:38:00:00:02", "Shed", TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE);
        // No connect happens here; only the title, taken from the saved name, is checked.
        ActivityController<LockMainActivity> controller = Robolectric.buildActivity(LockMainActivity.class,
                new Intent(app, LockMainActivity.class).putExtra("bluetooth_address_key", MAC)).setup();
        assertEquals("Door", controller.get().getTitle().toString());
        // As the system does, the screen pauses for the new intent and then resumes.
        controller.pause().newIntent(new Intent(app, LockMainActivity.class)
                .putExtra("bluetooth_address_key", "A4:C1:38:00:00:02")).resume();
        assertEquals("Shed", controller.get().getTitle().toString());
    }

    @Test
    public void ringLocateDeclareLostAndRevoke() throws Exception {
        startWithLock();
        connect();
        LockMainActivity screen = openLockScreen();
        button(screen, 2).performClick();
        passUntil(() -> screen.getString(R.string.ringstop).equals(button(screen, 2).getText().toString()), 30);
        assertEquals(2, lock.getAlertLevel());
        button(screen, 2).performClick();
        passUntil(() -> lock.getAlertLevel() == 0, 30);
        assertEquals(screen.getString(R.string.Ring_button), button(screen, 2).getText().toString());

        // Away from the lock: no lock or unlock, no auto-lock change; locate and declare lost instead.
        lock.goOutOfRange();
        // When out of range, button 1 becomes Locate. The auto-lock box then refuses changes with
        // a toast and stays unchecked.
        passUntil(() -> screen.getString(R.string.Locate_button).equals(button(screen, 1).getText().toString()), 30);
        tap(screen, R.id.lock_auto_checkbox);
        assertEquals(screen.getString(R.string.disconnect_not_allowed_action), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) screen.findViewById(R.id.lock_auto_checkbox)).isChecked());
        // Locate with no saved location shows a toast. After a last-lost location is saved, Locate
        // opens the map screen for this address.
        button(screen, 1).performClick();
        assertEquals(screen.getString(R.string.no_location_data), ShadowToast.getTextOfLatestToast());
        prefs.saveLastLostLocation(MAC, 121.4737, 31.2304, "");
        button(screen, 1).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(AmapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(MAC, map.getStringExtra("device_address"));

        assertEquals(screen.getString(R.string.declare_lost), button(screen, 2).getText().toString());
        // Declaring the lost state and revoking it each need a confirmation. Each waits until both
        // the server record's "lost" flag and the local flag have changed.
        button(screen, 2).performClick();
        confirm();
        waitFor(() -> server.device(MAC).getBoolean("lost") && prefs.isDeclaredLost(MAC));
        waitFor(() -> screen.getString(R.string.revoke_statement).equals(button(screen, 2).getText().toString()));
        button(screen, 2).performClick();
        confirm();
        waitFor(() -> !server.device(MAC).getBoolean("lost") && !prefs.isDeclaredLost(MAC));
    }

    @Test
    public void settingsAutoLockAndSeparationAlarmDriveTheAlertSummary() throws Exception {
        startWithLock();
        connect();
        // Sleep mode is turned off first, so the sleep hours cannot silence the summary during the
        // first checks.
        prefs.saveSleepMode(false);
        ActivityController<LockMainActivity> controller = Robolectric.buildActivity(LockMainActivity.class,
                new Intent(app, LockMainActivity.class).putExtra("bluetooth_address_key", MAC)).setup();
        LockMainActivity screen = controller.get();
        ServiceHost.idle();
        String on = screen.getString(R.string.alert_title) + screen.getString(R.string.on);
        String off = screen.getString(R.string.alert_title) + screen.getString(R.string.off);
        assertEquals(off, text(screen, R.id.lock_alarmStatus));

        tap(screen, R.id.lock_auto_checkbox);
        passUntil(() -> lock.isAutoLock(), 30);
        assertEquals(1, prefs.getDeviceAutoLockCfg(MAC));

        screen.findViewById(R.id.separation_alm_rly).performClick();
        SeperationAlertActivity alarm = next(SeperationAlertActivity.class);
        tap(alarm, R.id.lock_phone_alert_checkbox);
        assertTrue(prefs.getPhoneAlertCfg(MAC));
        // The alert summary changes only after the screen is paused and resumed once the phone
        // alert has been turned on.
        controller.pause().resume();
        assertEquals(on, text(screen, R.id.lock_alarmStatus));

        // Sleep hours that cover the whole day silence the alert.
        prefs.saveSleepMode(true);
        // A start equal to the end counts as the whole day, so sleep covers now and the summary
        // reads off.
        prefs.saveSleepTime(true, 0);
        prefs.saveSleepTime(false, 0);
        controller.pause().resume();
        assertEquals(off, text(screen, R.id.lock_alarmStatus));
    }

    @Test
    public void connectionPasswordChangeReachesLockAndNextConnectionUsesIt() throws Exception {
        startWithLock();
        connect();
        LockMainActivity screen = openLockScreen();
        screen.findViewById(R.id.lock_modify_pwd).performClick();
        LockModifyPwdActivity modify = next(LockModifyPwdActivity.class);
        // Three invalid attempts are rejected in turn: a wrong old password, two new entries that
        // differ, and a five-character password. The lock still has 123456 after pass(1), so none
        // of them reached it.
        type(modify, R.id.lockoldPassword, "111111");
        type(modify, R.id.locknewPwdFirst, "654321");
        type(modify, R.id.locknewPwdDouble, "654321");
        modify.findViewById(R.id.changePassButton).performClick();
        assertEquals(modify.getString(R.string.old_password_error), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.lockoldPassword, "123456");
        type(modify, R.id.locknewPwdDouble, "654322");
        modify.findViewById(R.id.changePassButton).performClick();
        assertEquals(modify.getString(R.string.the_two_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.locknewPwdFirst, "65432");
        type(modify, R.id.locknewPwdDouble, "65432");
        modify.findViewById(R.id.changePassButton).performClick();
        assertEquals(modify.getString(R.string.device_password_length_is_6_chars), ShadowToast.getTextOfLatestToast());
        pass(1);
        assertEquals("123456", lock.getPassword());

        type(modify, R.id.locknewPwdFirst, "654321");
        type(modify, R.id.locknewPwdDouble, "654321");
        modify.findViewById(R.id.changePassButton).performClick();
        passUntil(() -> "654321".equals(lock.getPassword()) && "654321".equals(prefs.getDevicePassword(MAC)), 30);
        assertEquals(modify.getString(R.string.modify_lock_password), dialogTitle());

        lock.goOutOfRange();
        // The lock drops out and comes back. The reconnect is the step that checks that the new
        // saved password works.
        passUntil(() -> !service.isTrackConnected(MAC), 30);
        lock.comeBack();
        lock.advertise();
        passUntil(() -> service.isTrackConnected(MAC), 30);
    }

    @Test
    public void keypadPasswordChecksDigitsAndReachesLock() throws Exception {
        startWithLock();
        connect();
        LockMainActivity screen = openLockScreen();
        screen.findViewById(R.id.lockMoreDetails).performClick();
        // The details screen is opened with startActivityForResult, so its intent comes from the
        // for-result queue.
        LockDetailActivity details = open(LockDetailActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        details.findViewById(R.id.rly_mdy_mos_pwd).performClick();
        ChangeMosPasswordActivity keypad = next(ChangeMosPasswordActivity.class);
        type(keypad, R.id.lockMosPassword, "324");
        keypad.findViewById(R.id.changeMosPassButton).performClick();
        assertEquals(keypad.getString(R.string.mos_password_require_4_error), ShadowToast.getTextOfLatestToast());
        type(keypad, R.id.lockMosPassword, "1263");
        keypad.findViewById(R.id.changeMosPassButton).performClick();
        assertEquals(keypad.getString(R.string.mos_password_number_invalid), ShadowToast.getTextOfLatestToast());
        pass(1);
        assertNull(lock.getKeypadPassword());

        type(keypad, R.id.lockMosPassword, "3243");
        keypad.findViewById(R.id.changeMosPassButton).performClick();
        // "3243" is accepted and followed by the success dialog, and "0000" is accepted after it.
        passUntil(() -> "3243".equals(lock.getKeypadPassword()), 30);
        passUntil(() -> keypad.getString(R.string.modify_password_succ_title).equals(dialogTitle()), 30);
        type(keypad, R.id.lockMosPassword, "0000");
        keypad.findViewById(R.id.changeMosPassButton).performClick();
        passUntil(() -> "0000".equals(lock.getKeypadPassword()), 30);
    }

    @Test
    public void detailsRenameTurnOffAndUnbind() throws Exception {
        startWithLock();
        connect();
        LockMainActivity screen = openLockScreen();
        screen.findViewById(R.id.lockMoreDetails).performClick();
        LockDetailActivity details = open(LockDetailActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);

        details.findViewById(R.id.rlyChangePhoto).performClick();
        // The editor is also opened for a result. Its done action renames the lock on the server
        // and in the locally saved track.
        LockerEditAcitvity editor = open(LockerEditAcitvity.class, shadowOf(details).getNextStartedActivityForResult().intent);
        type(editor, R.id.lock_type_name, "Gate");
        shadowOf(editor).clickMenuItem(R.id.menu_done);
        waitFor(() -> "Gate".equals(server.device(MAC).getString("name")));
        assertEquals("Gate", prefs.getTrack(MAC).getTrackName());

        details.findViewById(R.id.rly_turnoff_ilock).performClick();
        confirm();
        passUntil(() -> lock.isTurnedOff() && prefs.isClosedTrack(MAC), 30);

        details.findViewById(R.id.lock_unbind).performClick();
        confirm();
        // Unbinding removes the local track at once and sets COMMAND_RMV_TRACK as the details
        // screen's result. The server record is deleted later, and the lock screen then finishes.
        assertNull(prefs.getTrack(MAC));
        assertEquals(LockDetailActivity.COMMAND_RMV_TRACK, shadowOf(details).getResultCode());
        waitFor(() -> server.device(MAC) == null);
        passUntil(screen::isFinishing, 30);
    }

    /** A lock whose name the phone has not cached turns off all the same. */
    @Test
    public void lockWithoutACachedNameTurnsOff() throws Exception {
        startWithLock();
        connect();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName(null);
        assertTrue(service.startTurnOffTrackR(MAC));
        passUntil(() -> lock.isTurnedOff(), 30);
    }

    @Test
    public void lockAnswersLowBatteryAndUnlockTimeout() throws Exception {
        startWithLock();
        connect();
        LockMainActivity screen = openLockScreen();
        lock.failNextAction(LockStandIn.LOW_BATTERY);
        button(screen, 1).performClick();
        passUntil(() -> screen.getString(R.string.action_fail_low_battery_title).equals(dialogTitle()), 30);
        lock.failNextAction(LockStandIn.UNLOCK_TIMEOUT);
        button(screen, 1).performClick();
        passUntil(() -> screen.getString(R.string.UNLOCK_TIMEOUT_TITLE).equals(dialogTitle()), 30);
        assertTrue(lock.isLocked());
        assertEquals(R.drawable.locked, picture(screen, R.id.lock_r_photo));
    }
}
