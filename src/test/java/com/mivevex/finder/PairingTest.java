/*
 * Robolectric tests of adding a tag or a lock: the chooser, prepare, scan and edit screens, what
 * the editor stores in PrefsManager and what reaches the server object from the base class. Setup
 * turns Bluetooth on, grants location, signs in and starts the service, so scan screens start with
 * a running service. Flows move between screens by taking the next started intent from the
 * application shadow and building that activity by hand. runUntil advances the main looper 50 ms
 * at a time against a ten-second real deadline, and waitForNext and enterLockPassword wait through
 * it. choosePicture answers the album or camera request and then the crop request, writing a PNG
 * wherever the app asked for output.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.mivevex.finder.activity.DeviceSelPairAcitivty;
import com.mivevex.finder.activity.LockerEditAcitvity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.activity.PrepareScanActivity;
import com.mivevex.finder.activity.PrepareScanLockActivity;
import com.mivevex.finder.activity.ScanLockActivity;
import com.mivevex.finder.activity.ScanTrackActivity;
import com.mivevex.finder.activity.TrackREditActivity;
import com.mivevex.finder.host.LockStandIn;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.host.TagStandIn;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.CsstSHImageData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

/** Jobs 17 and 18: pairing a tag and a lock, and the rules they rest on. */
public class PairingTest extends AppTestBase {
    /**
     * Tag and lock addresses differ so each test's saved record and server entry can be looked up
     * without overlap.
     */
    private static final String TAG_MAC = "C0:11:22:33:44:01";
    private static final String LOCK_MAC = "C0:11:22:33:44:02";

    @Before
    public void signInWithBluetoothOn() {
        // Both the adapter state and the enabled flag are set, then location is granted and the
        // user signed in; the service is started last.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("pair@example.com", "secret1");
        startBluetoothService();
    }

    @Test
    public void addTag() throws Exception {
        // The tag advertises before any screen opens, so the scan started later can find it.
        new TagStandIn(TAG_MAC).advertise();
        // A new user's home screen goes straight to the device chooser.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity sel = next(DeviceSelPairAcitivty.class);
        sel.findViewById(R.id.trackDeviceRly).performClick();
        Activity prepare = next(PrepareScanActivity.class);
        prepare.findViewById(R.id.next).performClick();
        next(ScanTrackActivity.class);
        // The scan connects in the background, so the test waits for the editor intent instead of
        // expecting it at once.
        TrackREditActivity edit = (TrackREditActivity) waitForNext(TrackREditActivity.class);

        ((EditText) edit.findViewById(R.id.lock_type_name)).setText("My keys");
        ((Spinner) edit.findViewById(R.id.device_type_spinner)).setSelection(2);
        // Album path: choosePicture answers with a content URI, then a cropped PNG.
        choosePicture(edit, R.id.choosePicture);
        edit.findViewById(R.id.btnOK).performClick();
        assertTrue(edit.isFinishing());

        final PrefsManager prefs = PrefsManager.singleInstance(app);
        TrackR tag = prefs.getTrack(TAG_MAC);
        assertEquals(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, tag.getDeviceType());
        assertEquals("My keys", tag.getTrackName());
        // Spinner position 2 is stored as track type 2 and reaches the server as the string "2".
        assertEquals(2, tag.getTrackType());
        assertNotNull(CsstSHImageData.shareInstance().getIconImageUri(tag.getPicFileName()));
        // The server record is read only after the device's picture sync flag turns true, so name,
        // type and a non-empty picture are all expected there.
        waitFor(() -> prefs.getTrack(TAG_MAC).getPicSyncSrvCmp());
        JSONObject bound = server.device(TAG_MAC);
        assertEquals("My keys", bound.getString("name"));
        assertEquals("2", bound.getString("type"));
        assertFalse(bound.getString("pic").isEmpty());
        // Pausing and resuming the home screen lets its list pick up the new device; adapter items
        // are device addresses.
        main.pause().resume();
        ListView list = (ListView) main.get().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(TAG_MAC, list.getAdapter().getItem(0));
    }

    @Test
    public void addLock() throws Exception {
        new LockStandIn(LOCK_MAC, "123456").advertise();
        Activity sel = Robolectric.buildActivity(DeviceSelPairAcitivty.class).setup().get();
        sel.findViewById(R.id.lockImageDeviceRly).performClick();
        next(PrepareScanLockActivity.class).findViewById(R.id.next).performClick();
        next(ScanLockActivity.class);
        enterLockPassword("123456");
        LockerEditAcitvity edit = (LockerEditAcitvity) waitForNext(LockerEditAcitvity.class);

        ((EditText) edit.findViewById(R.id.lock_type_name)).setText("Front door");
        // Camera and storage permissions are granted before the camera path so the editor can
        // request a photo.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        choosePicture(edit, R.id.takePhoto);
        edit.findViewById(R.id.btnOK).performClick();
        assertTrue(edit.isFinishing());

        final PrefsManager prefs = PrefsManager.singleInstance(app);
        TrackR lock = prefs.getTrack(LOCK_MAC);
        assertEquals(TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE, lock.getDeviceType());
        // The password typed into the scan dialog is kept on the stored lock; the lock reaches the
        // server with type "20" though no type was chosen.
        assertEquals("123456", lock.getPassword());
        assertNotNull(CsstSHImageData.shareInstance().getIconImageUri(lock.getPicFileName()));
        waitFor(() -> prefs.getTrack(LOCK_MAC).getPicSyncSrvCmp());
        JSONObject bound = server.device(LOCK_MAC);
        assertEquals("Front door", bound.getString("name"));
        assertEquals("20", bound.getString("type"));
        assertFalse(bound.getString("pic").isEmpty());
    }

    @Test
    public void lockPasswordMustBeSixCharactersAndRight() throws Exception {
        new LockStandIn(LOCK_MAC, "123456").advertise();
        ScanLockActivity scan = Robolectric.buildActivity(ScanLockActivity.class).setup().get();
        // Five characters are rejected with a format toast and the dialog stays open; "654321" has
        // the right length but not the lock's password.
        AlertDialog dialog = enterLockPassword("12345");
        assertEquals(app.getString(R.string.auth_password_format_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        enterLockPassword("654321");
        runUntil(() -> scan.findViewById(R.id.failedPage).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.conn_bluetooth_auth_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After the failed check no screen is started and no lock is saved.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(PrefsManager.singleInstance(app).getTrack(LOCK_MAC));
    }

    /** On a first run the system's location dialog pauses the scan screen; once allowed, the scan runs. */
    @Test
    public void scanRunsOnceLocationIsAllowed() throws Exception {
        // Only coarse location is denied, so the scan screen requests it and starts the system
        // permission screen.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<ScanLockActivity> scan = Robolectric.buildActivity(ScanLockActivity.class).setup();
        ServiceHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(scan.get()).getLastRequestedPermission();
        assertNotNull(shadowOf(app).getNextStartedActivity()); // the system's permission screen
        // Paused before the grant, as the system dialog would cover the screen; the granted result
        // is delivered and then the screen resumes.
        scan.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scan.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        scan.resume();
        // The lock advertises only after the resume, so finding it shows the scan ran after the
        // permission came through.
        new LockStandIn(LOCK_MAC, "123456").advertise();
        enterLockPassword("123456");
        waitForNext(LockerEditAcitvity.class);
    }

    @Test
    public void scanTimesOutWhenNothingAdvertisesThenTriesAgain() throws Exception {
        ScanTrackActivity scan = Robolectric.buildActivity(ScanTrackActivity.class).setup().get();
        // Nothing advertises: the failure page is still hidden after 20 seconds and shown by 30,
        // with the not-found title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, scan.findViewById(R.id.failedPage).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.failedPage).getVisibility());
        assertEquals(app.getString(R.string.title_activity_scanning_not_found_dev),
                scan.getSupportActionBar().getTitle());

        new TagStandIn(TAG_MAC).advertise();
        // After a tag starts advertising, try again must find it and open the editor with its
        // address under "bluetooth_address_key".
        scan.findViewById(R.id.tryAgain).performClick();
        Intent edit = waitForNext(TrackREditActivity.class).getIntent();
        assertEquals(TAG_MAC, edit.getStringExtra("bluetooth_address_key"));
    }

    @Test
    public void noMoreThanFiveDevices() {
        // Saves five devices, addresses ending 00 to 04; the scan screen then finishes in create
        // with the limit toast.
        for (int i = 0; i < 5; i++) {
            saveDevice("C0:11:22:33:55:0" + i, "Device " + i, TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        }
        // The assignment compiles only because ScanTrackActivity is a subtype of ScanLockActivity.
        ScanLockActivity scan = Robolectric.buildActivity(ScanTrackActivity.class).create().get();
        assertTrue(scan.isFinishing());
        assertEquals(app.getString(R.string.max_device_limit_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameMustBeGivenAndUnused() {
        // A saved device named Keys lets the second tap hit the duplicate-name check.
        saveDevice(TAG_MAC, "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        Intent intent = new Intent(app, LockerEditAcitvity.class)
                .putExtra("bluetooth_address_key", LOCK_MAC).putExtra("bluetooth_edit_new", true)
                .putExtra("bluetooth_passowrd", "123456");
        Activity edit = Robolectric.buildActivity(LockerEditAcitvity.class, intent).setup().get();
        // First tap with an empty name gives the nil-name toast; the second, with "Keys", gives
        // the duplicate toast, and the editor stays open with nothing saved.
        edit.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.Bind_iTrack_err_name_is_nil), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.lock_type_name)).setText("Keys");
        edit.findViewById(R.id.btnOK).performClick();
        assertEquals(app.getString(R.string.Bind_iTrack_err_name_is_dump), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertNull(PrefsManager.singleInstance(app).getTrack(LOCK_MAC));
    }

    /** Back leaves the editor with the cancel result and saves nothing. */
    @Test
    public void backLeavesTheEditorWithoutSaving() {
        Intent intent = new Intent(app, LockerEditAcitvity.class)
                .putExtra("bluetooth_address_key", LOCK_MAC).putExtra("bluetooth_edit_new", true);
        Activity edit = Robolectric.buildActivity(LockerEditAcitvity.class, intent).setup().get();
        // A full press, key down then key up, is dispatched.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(edit.isFinishing());
        assertEquals(LockerEditAcitvity.COMMAND_CANCEL_CHG_NAME_PHOTO, shadowOf(edit).getResultCode());
        assertNull(PrefsManager.singleInstance(app).getTrack(LOCK_MAC));
    }

    /** A scan failure that reaches the service after the user left the scan screen is dropped. */
    @Test
    public void scanFailureAfterLeavingTheScanScreen() throws Exception {
        ActivityController<ScanTrackActivity> scan = Robolectric.buildActivity(ScanTrackActivity.class).setup();
        ServiceHost.idle();
        Set<ScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        // Exactly one scan callback is registered by the screen; it is failed and the screen
        // paused before the looper runs.
        assertEquals(1, scans.size());
        scans.iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        scan.pause();
        // There is no assertion after this: the test passes if advancing the looper one second
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Leaving the scan screen right after a lock came into range connects to nothing. */
    @Test
    public void leavingTheScanScreenRightAfterALockIsFound() throws Exception {
        ActivityController<ScanLockActivity> scan = Robolectric.buildActivity(ScanLockActivity.class).setup();
        new LockStandIn(LOCK_MAC, "123456").advertise();
        ServiceHost.idle();
        scan.pause();
        // Six seconds after leaving the screen, the lock's remote device must have no GATT
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)).getBluetoothGatts().isEmpty());
    }

    /** Renaming a device without touching its picture keeps the stored picture. */
    @Test
    public void renameAndTypeChangeKeepPicture() throws Exception {
        // saveDevice returns the record, whose picture file name locates the file written under
        // the app's files directory.
        TrackR tag = saveDevice(TAG_MAC, "Keys", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        File picture = new File(app.getFilesDir(), tag.getPicFileName());
        writePicture(picture);
        Intent intent = new Intent(app, TrackREditActivity.class).putExtra("bluetooth_address_key", TAG_MAC);
        Activity edit = Robolectric.buildActivity(TrackREditActivity.class, intent).setup().get();
        ServiceHost.idle();
        ((EditText) edit.findViewById(R.id.lock_type_name)).setText("House keys");
        ((Spinner) edit.findViewById(R.id.device_type_spinner)).setSelection(3);
        ServiceHost.idle();
        edit.findViewById(R.id.btnOK).performClick();
        assertTrue(edit.isFinishing());
        // The record is read back through reopenPrefs; name and type are updated while the picture
        // file still exists.
        TrackR saved = reopenPrefs().getTrack(TAG_MAC);
        assertEquals("House keys", saved.getTrackName());
        assertEquals(3, saved.getTrackType());
        assertTrue(picture.exists());
    }

    /** Lets the app's threads and the device's time (50 ms a step) run until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is real time; each pass advances the device's clock 50 ms and sleeps 10 ms
        // so background threads can act.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits for the scan screen's password dialog, types the password and taps OK. */
    private AlertDialog enterLockPassword(String password) throws Exception {
        // Waits until the latest alert dialog is both present and showing, since the password
        // dialog appears only after the scan finds the lock.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        confirm();
        return dialog;
    }

    private Activity waitForNext(final Class<? extends Activity> cls) throws Exception {
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent, since getNextStartedActivity
        // removes it from the queue and a second call would not return it.
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Plays the system's picture apps: the album (or camera) and then the cropper. */
    private void choosePicture(Activity editor, int source) throws Exception {
        // The picture button opens a dialog of sources; the given id picks album or camera.
        editor.findViewById(R.id.changeLockImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        ShadowActivity shadow = shadowOf(editor);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        Intent data = new Intent();
        // The album answers with a content URI; the camera writes to the file the app named in
        // EXTRA_OUTPUT before RESULT_OK is returned.
        if (source == R.id.choosePicture) {
            data.setData(Uri.parse("content://media/external/images/media/7"));
        } else {
            writePicture(output(pick.intent));
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, data);
        // A crop request must follow the first answer; its output file is written before the crop
        // result is returned.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        writePicture(output(crop.intent));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private static File output(Intent request) {
        // Reads the file path from the request's EXTRA_OUTPUT URI; a request without that extra
        // makes this throw.
        return new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static void writePicture(File file) throws Exception {
        // Writes a 20 by 20 pixel image as PNG, a lossless format, to the given file.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
