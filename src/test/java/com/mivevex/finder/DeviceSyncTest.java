/*
 * Checks device sync between the app and the server that ServerStandIn starts. It covers binding a
 * paired tag with its picture, unbinding, declaring lost and revoking, a sighting by a second
 * account reaching the owner, a refused unbind that succeeds after the next sign-in, and the
 * server's rules. Most tests sign in, save an unsynced tag with addTag, start BluetoothLeService
 * with startPhone, and wait until PrefsManager reports all tracks synced. They then read the
 * server's record with server.device. switchUser signs out through the logout broadcast and signs
 * in on the same app, so both accounts share one set of app data.
 */
package com.mivevex.finder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.mivevex.finder.activity.LockerEditAcitvity;
import com.mivevex.finder.activity.TrackREditActivity;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.BindCommand;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.FetchLostLocationCommand;
import com.mivevex.finder.network.ReportUnkownTrackLocationCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.NetworkSyncService;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.CsstSHImageData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

public class DeviceSyncTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:00:00:01";

    @Test
    public void pairedTagIsBoundWithItsPicture() throws Exception {
        signIn("a@example.com", "secretA");
        startPhone();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The picture is written to CsstSHImageData's crop temp file before the screen is built,
        // and the test expects exactly these bytes on the server.
        try (FileOutputStream out = new FileOutputStream(CsstSHImageData.shareInstance().getCropTempFile())) {
            out.write(picture); // the cropped picture the user chose
        }
        // The extras give the tag's MAC and mark the track as new.
        Intent intent = new Intent(app, TrackREditActivity.class)
                .putExtra(LockerEditAcitvity.BLUETOOTH_ADDRESS_BUNDLE_KEY, MAC)
                .putExtra(LockerEditAcitvity.EXTRA_EDIT_NEW_TRACK, true);
        TrackREditActivity screen = Robolectric.buildActivity(TrackREditActivity.class, intent).setup().get();
        ServiceHost.idle();
        ((EditText) screen.findViewById(R.id.lock_type_name)).setText("Keys");
        screen.findViewById(R.id.btnOK).performClick();

        final PrefsManager prefs = PrefsManager.singleInstance(app);
        // waitFor polls the sync flag, running the main looper, for up to 10 seconds.
        waitFor(prefs::isAllTrackSyncCmp);
        JSONObject bound = server.device(MAC);
        // The server record must carry the signed-in uid as owner, the typed name, the picID
        // stored locally for the track, and the picture in Base64.
        assertEquals(prefs.getUid(), bound.getInt("owner"));
        assertEquals("Keys", bound.getString("name"));
        assertEquals(prefs.getTrack(MAC).getPicID(), bound.getInt("picid"));
        assertEquals(Base64.getEncoder().encodeToString(picture), bound.getString("pic"));
    }

    @Test
    public void unbindDeletesTheDeviceOnTheServer() throws Exception {
        BluetoothLeService phone = signInWithBoundTag();
        assertTrue(phone.startUnbindTrackR(MAC));
        final PrefsManager prefs = PrefsManager.singleInstance(app);
        // The local record goes once the server confirmed the delete.
        waitFor(prefs::isAllTrackSyncCmp);
        assertNull(server.device(MAC));
        assertFalse(prefs.getTrackIds().contains(MAC));
    }

    @Test
    public void declareLostAndRevoke() throws Exception {
        final BluetoothLeService phone = signInWithBoundTag();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(phone.startDeclareLost(true, MAC, screen));
        // The status must become EUser_Track_DeclareLost and the server's lost flag true; revoking
        // must bring back EUser_Track_Disconnected and clear both the server's flag and the local
        // one.
        waitFor(() -> phone.getTrackStatus(MAC) == TIBLEPerperal.EUser_Track_DeclareLost);
        assertTrue(server.device(MAC).getBoolean("lost"));

        assertTrue(phone.startDeclareLost(false, MAC, screen));
        waitFor(() -> phone.getTrackStatus(MAC) == TIBLEPerperal.EUser_Track_Disconnected);
        assertFalse(server.device(MAC).getBoolean("lost"));
        assertFalse(PrefsManager.singleInstance(app).isDeclaredLost(MAC));
    }

    @Test
    public void sightingByAnotherPhoneReachesTheOwner() throws Exception {
        // A binds a tag and declares it lost.
        BluetoothLeService phoneA = signInWithBoundTag();
        assertTrue(phoneA.startDeclareLost(true, MAC, Robolectric.buildActivity(Activity.class).setup().get()));
        // Both the server's lost flag and status 2 on A's phone are awaited before the user
        // switches.
        waitFor(() -> server.device(MAC).getBoolean("lost") && phoneA.getTrackStatus(MAC) == 2);

        // B's phone reports where it saw the tag: the command B's service sends once a scan saw
        // the tag and a fix came (that path: BluetoothServiceTest).
        switchUser("b@example.com", "secretB");
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(48.8566);
        place.setLongitude(2.3522);
        long seenAt = System.currentTimeMillis();
        // The report carries one MAC, B's place, and seenAt; A must later read back exactly seenAt
        // as the last time found by others.
        Command report = new ReportUnkownTrackLocationCommand(app, new ArrayList<>(Arrays.asList(MAC)), place, seenAt);
        report.execTask();
        assertTrue(report.success());

        // A's phone fetches that sighting, with B's place and time, and tells A.
        switchUser("a@example.com", "secretA");
        startPhone();
        final PrefsManager prefs = PrefsManager.singleInstance(app);
        waitFor(() -> prefs.getLastTimeFoundByOthers(MAC) == seenAt);
        Location found = prefs.getLastLocFoundByOther(MAC);
        assertEquals(48.8566, found.getLatitude(), 1e-6);
        assertEquals(2.3522, found.getLongitude(), 1e-6);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(BluetoothLeService.NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS));
    }

    @Test
    public void unbindRefusedForAWrongPasswordIsSentAfterTheNextSignIn() throws Exception {
        BluetoothLeService phone = signInWithBoundTag();
        final PrefsManager prefs = PrefsManager.singleInstance(app);
        // With a wrong saved password, the delete is sent once and refused: the record stays on
        // the server and sync stays incomplete.
        prefs.savePassword("wrong");
        assertTrue(phone.startUnbindTrackR(MAC));
        waitFor(() -> server.received("delete") == 1);
        assertNotNull(server.device(MAC)); // refused
        assertFalse(prefs.isAllTrackSyncCmp());

        // Signing in again saves the right password, and after the service starts, the pending
        // delete must succeed.
        switchUser("a@example.com", "secretA");
        startPhone();
        waitFor(prefs::isAllTrackSyncCmp);
        assertNull(server.device(MAC));
    }

    @Test
    public void serverRules() throws Exception {
        signIn("a@example.com", "secretA");
        PrefsManager prefs = PrefsManager.singleInstance(app);
        // Five devices per account: a sixth is refused (6) and stays unsynced.
        for (int i = 1; i <= 5; i++) {
            // BindCommand sends these binds straight to the server without saving them locally, so
            // only MAC is in this phone's prefs.
            BindCommand bind = new BindCommand(app, "Tag" + i, "C4:BE:84:00:01:0" + i, "0");
            bind.execTask();
            assertTrue(bind.success());
        }
        addTag(MAC);
        startPhone();
        // The test waits until NetworkSyncService has stopped itself; by then six bind requests
        // must have arrived, five sent directly and one sent by the app.
        waitFor(() -> shadowOf(ServiceHost.running(NetworkSyncService.class)).isStoppedBySelf());
        assertEquals(6, server.received("bind"));
        assertNull(server.device(MAC));
        assertFalse(prefs.getTrack(MAC).getInfoSyncCmp());

        // A sighting of a device that its owner did not declare lost is not handed out.
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(48.8566);
        place.setLongitude(2.3522);
        // Device 01 was never declared lost, so the fetch must give ERR_RSP_NOT_FOUND_DEVICE and a
        // lost time of -1 even though a report for it was just made.
        new ReportUnkownTrackLocationCommand(app, new ArrayList<>(Arrays.asList("C4:BE:84:00:01:01")), place, 1000L).execTask();
        FetchLostLocationCommand fetch = new FetchLostLocationCommand(app, "C4:BE:84:00:01:01");
        fetch.execTask();
        assertEquals(Command.ERR_RSP_NOT_FOUND_DEVICE, fetch.getResponseResult());
        assertEquals(-1, fetch.getLostTime());

        // A request signed with a wrong password gets 16.
        prefs.savePassword("wrong");
        fetch = new FetchLostLocationCommand(app, "C4:BE:84:00:01:01");
        fetch.execTask();
        assertEquals(Command.ERR_RSP_PWD_ERROR, fetch.getResponseResult());
    }

    /** Signs in with a tag paired earlier and not yet sent; the phone's service sends it. */
    private BluetoothLeService signInWithBoundTag() throws Exception {
        signIn("a@example.com", "secretA");
        addTag(MAC);
        BluetoothLeService phone = startPhone();
        waitFor(() -> PrefsManager.singleInstance(app).isAllTrackSyncCmp());
        assertNotNull(server.device(MAC));
        return phone;
    }

    /** A tag saved as the edit screen saves a newly paired one. */
    private void addTag(String mac) {
        TrackR track = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        track.setMacAddress(mac);
        track.setTrackName("Keys");
        // The picture is marked as not yet sent, so the sync sends it along with the tag.
        track.setPicSyncSrvCmp(false);
        assertTrue(PrefsManager.singleInstance(app).saveNewTrack(track));
    }

    /** Starts the phone's BLE service as the home screen does, and the services it starts. */
    private BluetoothLeService startPhone() {
        // This class has no setUp, so each start switches the adapter on itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = startBluetoothService();
        // A second call creates any service that was started while the first batch was being
        // created, such as the NetworkSyncService awaited in serverRules.
        ServiceHost.serveStartedServices();
        return service;
    }

    /** Signs out as the settings button does, then signs in. */
    private void switchUser(String email, String password) {
        PrefsManager.singleInstance(app).logoutUser();
        // The broadcast lets the running service learn of the sign-out, and idle lets it handle
        // that before signIn saves the new account.
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));
        ServiceHost.idle();
        signIn(email, password);
    }
}
