/*
 * Drives the tag screens end to end against a tag the tests control and the test server: the home
 * list, the tag screen, the details screen, the moving history and the camera. startWithTag must
 * come first in most tests. It saves and binds the tag, starts the Bluetooth service and the home
 * screen, and fills the tag, prefs and service fields. connect() then lets the tag advertise until
 * the service holds a link. The tests press buttons and switches as a user would, then wait until
 * the tag, the prefs and the server device record all agree. The exception is the pull-down test
 * without a binding, which uses none of these fields.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mivevex.finder.activity.AmapActivity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.activity.TrackDetailsActivity;
import com.mivevex.finder.activity.TrackREditActivity;
import com.mivevex.finder.activity.TrackRMainActivity;
import com.mivevex.finder.activity.ViewMovingRecordActivity;
import com.mivevex.finder.camera.CameraActivity;
import com.mivevex.finder.fragment.TrackRSecondFragment;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.host.TagStandIn;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.BindCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

public class TagScreensTest extends AppTestBase {
    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * Set only by startWithTag; null in tests that skip it.
     */
    private TagStandIn tag;
    private PrefsManager prefs;
    private BluetoothLeService service;

    /** A signed-in user with the tag saved and bound as pairing leaves it, and the app's home screen. */
    private MainActivity startWithTag(boolean movingSensor) throws Exception {
        signIn("tag@example.com", "secret1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs = PrefsManager.singleInstance(app);
        TrackR track = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        track.setMacAddress(MAC);
        track.setTrackName("Keys");
        // As the tests read them, moving config 1 means on and 2 means off. The moving alert
        // switch therefore starts unchecked, and the record switch starts checked only when
        // movingSensor is true.
        track.setTrackType(0);
        track.setMovingAlertCfg(2);
        track.setMovingRecordCfg(movingSensor ? 1 : 2);
        assertTrue(prefs.saveNewTrack(track));
        prefs.saveTrackPicChg(MAC, prefs.createPicID(track.getPicID()), 0);
        BindCommand bind = new BindCommand(app, "Keys", MAC, "0");
        bind.execTask();
        // A failed bind would leave server.device(MAC) null, which the declare-lost and unbind
        // checks read.
        assertTrue(bind.success());
        tag = new TagStandIn(MAC, movingSensor);
        service = startBluetoothService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceHost.serveStartedServices();
        return main;
    }

    /** Lets time pass while the tag advertises, until the service has connected it. */
    private void connect() throws Exception {
        // Each round advertises, lets one step of time pass, and re-checks, so a tag that connects
        // late still passes.
        waitFor(() -> {
            tag.advertise();
            pass(1);
            return service.isTrackConnected(MAC);
        });
    }


    /** Opens the tag screen from the device list, as a tap on the row does. */
    private TrackRMainActivity openFromList(MainActivity main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.listview);
        // Creates the list's row views. Without them getChildAt(0) would be null and the click
        // would have no row.
        shadowOf(list).populateItems();
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        return next(TrackRMainActivity.class);
    }

    /**
     * Unlike next(...), this only checks and returns the intent without building the activity. It
     * reads the application's queue of started activities.
     */
    private Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }


    private TrackDetailsActivity openDetails(TrackRMainActivity screen) {
        screen.findViewById(R.id.moreDetails).performClick();
        return next(TrackDetailsActivity.class);
    }

    /** A touch on a switch (the screens act only on pressed ones). */
    private static void tap(CompoundButton box) {
        box.setPressed(true);
        // performClick toggles the checked state and runs the listeners while isPressed() is true.
        box.performClick();
        box.setPressed(false);
    }


    @Test
    public void tagScreenShowsStateRingsLocatesAndRefusesDeclareWhileConnected() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        TrackRMainActivity screen = openFromList(main);
        // Shows the status text for code 6 while connected; the away test expects that text to go
        // once the link drops.
        assertEquals(Utils.getTrackStatusText(screen, 6), text(screen, R.id.track_main_status));

        // The first press sets the tag's alert level to 2 and the button to stop. The second press
        // returns the level to 0 and the button to ring.
        screen.findViewById(R.id.track_main_ring).performClick();
        waitFor(() -> tag.getAlertLevel() == 2 && text(screen, R.id.track_main_ring).equals(screen.getString(R.string.ringstop)));
        screen.findViewById(R.id.track_main_ring).performClick();
        waitFor(() -> tag.getAlertLevel() == 0);
        assertEquals(screen.getString(R.string.Ring_button), text(screen, R.id.track_main_ring));

        screen.findViewById(R.id.track_main_locate).performClick();
        // The map screen receives the tag under the "device_address" extra.
        assertEquals(MAC, nextStarted(AmapActivity.class).getStringExtra("device_address"));

        // Captured beforehand so that the equality check below proves the lost button opened no
        // new dialog while connected.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.track_main_lost).performClick();
        assertEquals(screen.getString(R.string.can_not_connected_declare_itrack), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(server.device(MAC).getBoolean("lost"));
    }

    @Test
    public void awayTagRefusesActionsAndIsDeclaredLostAndRevokedOnTheServer() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        TrackRMainActivity screen = openFromList(main);
        TrackRSecondFragment alerts = (TrackRSecondFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.track_main_fragment);
        // Once the link is gone, ring and the moving alert switch are refused with toasts. The
        // switch stays unchecked, and the tag's alert level stays 0.
        tag.goOutOfRange();
        waitFor(() -> !service.isTrackConnected(MAC));
        assertNotEquals(Utils.getTrackStatusText(screen, 6), text(screen, R.id.track_main_status));

        screen.findViewById(R.id.track_main_ring).performClick();
        assertEquals(screen.getString(R.string.TrackR_Err_Beep_Not_In_Connected), ShadowToast.getTextOfLatestToast());
        tap(alerts.mMovingAlertChkBox);
        assertEquals(screen.getString(R.string.disconnect_not_allowed_action), ShadowToast.getTextOfLatestToast());
        assertFalse(alerts.mMovingAlertChkBox.isChecked());
        assertEquals(0, tag.getAlertLevel());

        // Declaring needs a confirmation. The server flag and the button text (revoke) must both
        // change, and revoking then reverses both.
        screen.findViewById(R.id.track_main_lost).performClick();
        confirm();
        waitFor(() -> server.device(MAC).getBoolean("lost")
                && text(screen, R.id.track_main_lost).equals(screen.getString(R.string.revoke_statement)));
        screen.findViewById(R.id.track_main_lost).performClick();
        confirm();
        waitFor(() -> !server.device(MAC).getBoolean("lost")
                && text(screen, R.id.track_main_lost).equals(screen.getString(R.string.declare_lost)));
    }

    /** The service declares and revokes with no screen given to show the wait on. */
    @Test
    public void declareLostAndRevokeWithoutAScreen() throws Exception {
        startWithTag(true);
        // Returns true when the request starts; a null screen means no wait is shown. Both the
        // server flag and the prefs flag are awaited.
        assertTrue(service.startDeclareLost(true, MAC, null));
        waitFor(() -> server.device(MAC).getBoolean("lost") && prefs.isDeclaredLost(MAC));
        assertTrue(service.startDeclareLost(false, MAC, null));
        waitFor(() -> !server.device(MAC).getBoolean("lost") && !prefs.isDeclaredLost(MAC));
    }

    @Test
    public void alertSwitchesReachTheTagAndPrefs() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        TrackRMainActivity screen = openFromList(main);
        TrackRSecondFragment alerts = (TrackRSecondFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.track_main_fragment);
        boolean phoneAlert = prefs.getPhoneAlertCfg(MAC);
        // The phone alert flips in prefs at once, with no confirmation.
        tap(alerts.mPhoneAlertChkBox);
        assertEquals(!phoneAlert, prefs.getPhoneAlertCfg(MAC));

        assertFalse(alerts.mDevAlertChkBox.isChecked());
        // Dismissed with back, the confirmation leaves the alert off.
        tap(alerts.mDevAlertChkBox);
        // A cancelled confirmation leaves the disconnect alert off. Only confirming stores 1 in
        // prefs and sets the tag's link-loss level to 2.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ServiceHost.idle();
        assertFalse(alerts.mDevAlertChkBox.isChecked());
        tap(alerts.mDevAlertChkBox);
        confirm();
        assertEquals(1, prefs.getDeviceDisconnAlertCfg(MAC));
        waitFor(() -> tag.getLinkLossLevel() == 2);

        assertFalse(alerts.mMovingAlertChkBox.isChecked());
        tap(alerts.mMovingAlertChkBox);
        // The moving alert is bit 0x02 of the tag's moving config, and recording is bit 0x01 (see
        // the details test). With both on the value is 0x03; turning recording off leaves 0x02.
        waitFor(() -> (tag.getMovingConfig() & 0x02) != 0);
        assertEquals(1, prefs.getDevMovingAlertCfg(MAC));
    }

    @Test
    public void detailsChangeSettingsTurnOffAndUnbind() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        TrackRMainActivity screen = openFromList(main);
        TrackDetailsActivity details = openDetails(screen);

        details.findViewById(R.id.rlyChangePhoto).performClick();
        // The edit screen receives the tag under "bluetooth_address_key".
        assertEquals(MAC, nextStarted(TrackREditActivity.class).getStringExtra("bluetooth_address_key"));

        tap((CompoundButton) details.findViewById(R.id.disable_phone_call_checkbox));
        assertTrue(prefs.getDisablePhoneCalling(MAC));

        CompoundButton record = (CompoundButton) details.findViewById(R.id.track_move_alert_rcd_checkbox);
        assertTrue(record.isChecked());
        // The switch starts checked because the config is 1. A tap clears bit 0x01 on the tag and
        // stores 2 in prefs.
        tap(record);
        waitFor(() -> (tag.getMovingConfig() & 0x01) == 0);
        assertEquals(2, prefs.getDevMovingRecordCfg(MAC));

        details.findViewById(R.id.rly_turnoff_itrack).performClick();
        confirm();
        // Turning off needs confirmation. The tag reports being off, the link drops, and prefs
        // mark the tag closed.
        waitFor(() -> tag.isTurnedOff() && !service.isTrackConnected(MAC));
        assertTrue(prefs.isClosedTrack(MAC));

        details.findViewById(R.id.track_unbind).performClick();
        confirm();
        assertTrue(details.isFinishing());
        // The details screen ends with COMMAND_RMV_TRACK. That result is then handed to the tag
        // screen by hand, which must finish in turn, while the prefs entry, the server record and
        // the home list's row all disappear.
        assertEquals(TrackDetailsActivity.COMMAND_RMV_TRACK, shadowOf(details).getResultCode());
        shadowOf(screen).receiveResult(details.getIntent(), TrackDetailsActivity.COMMAND_RMV_TRACK, null);
        assertTrue(screen.isFinishing());
        assertNull(prefs.getTrack(MAC));
        waitFor(() -> server.device(MAC) == null);
        ListView list = (ListView) main.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void movingHistoryShowsTheTagsRecordsPageByPage() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        // Thirteen movements, with pass(10) between each, so consecutive records differ by 10 000
        // ms.
        for (int i = 0; i < 13; i++) {
            pass(10);
            tag.move();
        }
        ServiceHost.idle();
        TrackDetailsActivity details = openDetails(openFromList(main));
        details.findViewById(R.id.rly_moveing_history).performClick();
        ViewMovingRecordActivity history = next(ViewMovingRecordActivity.class);
        ListView list = (ListView) history.findViewById(R.id.lstMovingRcd);
        // Pages 0-2 first: the device's clock, then 11 of the 13 movements, newest first, 10 s apart.
        waitFor(() -> list.getAdapter().getCount() - 1 == 11);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Compares items 0..10 pairwise: 10 gaps, each 10 000 ms, newest first.
        for (int i = 1; i < 11; i++) {
            assertEquals(10000, format.parse((String) list.getAdapter().getItem(i - 1)).getTime()
                    - format.parse((String) list.getAdapter().getItem(i)).getTime());
        }

        // Scrolled to the end: the last page loads, and the footer says all is loaded.
        history.onScroll(list, 0, 12, 12);
        history.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() - 1 == 13);
        assertEquals(history.getString(R.string.load_data_from_itrack_cmp), text(history, R.id.pullUpFooterText));

        // Pulled down after one more movement: read again from the first page, the new one on top
        // (the list is back to three pages).
        pass(10);
        tag.move();
        pullDown(history);
        waitFor(() -> list.getAdapter().getCount() - 1 == 11);
        assertEquals(10000, format.parse((String) list.getAdapter().getItem(0)).getTime()
                - format.parse((String) list.getAdapter().getItem(1)).getTime());
    }

    @Test
    public void movingHistoryPulledDownBeforeTheServiceIsBoundWaitsForIt() throws Exception {
        signIn("tag@example.com", "secret1");
        // The binding has not come through yet.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        ViewMovingRecordActivity history = open(ViewMovingRecordActivity.class,
                new Intent(app, ViewMovingRecordActivity.class).putExtra("bluetooth_address_key", MAC));
        pullDown(history);
        assertFalse(history.mIsLoading);
    }

    /** Pulls the list down as the user does to read it again. */
    private static void pullDown(ViewMovingRecordActivity history) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) history.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read by reflection. If the support library named the field otherwise, this would throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        pass(1);
    }

    @Test
    public void cameraTakesAPictureWhenTheTagIsClicked() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        TrackRMainActivity screen = openFromList(main);
        // Granted before the camera screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.track_main_camera).performClick();
        CameraActivity camera = next(CameraActivity.class);
        File dir = camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        tag.pressButton();
        // One press of the tag's button must leave exactly one .jpg in the app's pictures folder.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].getName().endsWith(".jpg"));
    }

    @Test
    public void cameraStillTakesPicturesAfterRotation() throws Exception {
        MainActivity main = startWithTag(true);
        connect();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFromList(main).findViewById(R.id.track_main_camera).performClick();
        // Built through a controller so that recreate() can replay a configuration change; the
        // tag's button must still take a picture afterwards.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                nextStarted(CameraActivity.class)).setup();
        camera.recreate();
        File dir = camera.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        tag.pressButton();
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1);
    }

    @Test
    public void movingRecordIsRefusedOnATagWithoutTheSensor() throws Exception {
        // Built with moving config 2 and a tag without the sensor. The tap is refused with the
        // not-supported toast, and the switch stays off.
        MainActivity main = startWithTag(false);
        // Opened before the tag connects, the details still show the switch from the saved settings.
        TrackDetailsActivity details = openDetails(openFromList(main));
        connect();
        CompoundButton record = (CompoundButton) details.findViewById(R.id.track_move_alert_rcd_checkbox);
        tap(record);
        assertEquals(details.getString(R.string.DEVICE_NOT_SUPPORT_ACC), ShadowToast.getTextOfLatestToast());
        assertFalse(record.isChecked());
    }
}
