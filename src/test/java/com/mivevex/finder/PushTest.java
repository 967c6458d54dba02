/*
 * Tests how the app reacts to push messages, each sent as one broadcast carrying a JSON string.
 * Every test starts from a signed-in user who owns one tag, "Keys", declared lost only in local
 * prefs. A "found" message must post a notification. Opening that notification leads through a
 * confirmation dialog on FoundByOthersActivity to AmapActivity, which shows a single marker. A
 * server-side sighting must reach the same screens with no push at all. The remaining tests cover
 * "scan", "logout", and a set of malformed or unexpected messages that must change nothing.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.mivevex.finder.activity.AmapActivity;
import com.mivevex.finder.activity.FoundByOthersActivity;
import com.mivevex.finder.activity.LoginActivity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.BindCommand;
import com.mivevex.finder.network.LostDeclareCommand;
import com.mivevex.finder.network.ReportUnkownTrackLocationCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.receiver.TrackPushMsgRcvr;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushTest extends AppTestBase {
    private static final String EMAIL = "push@example.com";
    private static final String TAG_MAC = "C0:11:22:33:44:55";
    /**
     * In the form Utils.convertTimeStrToLongTime parses, and the found dialog must show it
     * unchanged.
     */
    private static final String WHEN = "2024-05-01 10:20:30";
    /**
     * Messages carry the longitude under "L" and the latitude under "A", as the test bodies build
     * them.
     */
    private static final double LAT = 51.5033, LON = -0.1196;
    private PrefsManager prefs;
    private NotificationManager notifications;

    /**
     * Runs before each test. Only TAG_MAC is declared lost, so a "found" message for any other
     * owned tag must be ignored.
     */
    @Before
    public void signInWithLostTag() {
        signIn(EMAIL, "secret1");
        prefs = PrefsManager.singleInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TrackR tag = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        tag.setMacAddress(TAG_MAC);
        tag.setTrackName("Keys");
        // saveNewTrack reports failure as false, so a failed save stops the setup here instead of
        // surfacing later as a missing notification.
        assertTrue(prefs.saveNewTrack(tag));
        // Marks the tag lost locally only. The polling test declares it on the server separately
        // through LostDeclareCommand.
        prefs.saveDeclareLost(TAG_MAC, true);
    }

    /** A push message: one broadcast, delivered to the receiver the manifest declares. */
    private void push(String json) {
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, json));
        ServiceHost.idle();
    }

    /**
     * Gives null until something is posted under this ID; the malformed-message test asserts
     * exactly that.
     */
    private Notification foundNotification() {
        return shadowOf(notifications).getNotification(BluetoothLeService.NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS);
    }

    /** Opens the found notification, checks its screen, confirms, and returns the map marker shown. */
    private Marker openFoundNotificationOnTheMap(String when) throws Exception {
        // The notification can arrive after push() returns, so the test polls before reading
        // contentIntent.
        waitFor(() -> foundNotification() != null);
        // The intent the notification's PendingIntent would fire; building FoundByOthersActivity
        // with it stands for the user's tap.
        Intent open = shadowOf(foundNotification().contentIntent).getSavedIntent();
        Activity found = Robolectric.buildActivity(FoundByOthersActivity.class, open).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must name the tag and repeat the time string exactly as it arrived, e.g.
        // "Keys" and "2024-05-01 10:20:30".
        assertEquals(app.getString(R.string.found_by_other_desc, "Keys", when),
                shadowOf(dialog).getMessage().toString());
        confirm();
        // After the confirmation, the found screen must have started AmapActivity next.
        Intent map = shadowOf(found).getNextStartedActivity();
        assertEquals(AmapActivity.class.getName(), map.getComponent().getClassName());
        Activity amap = Robolectric.buildActivity(AmapActivity.class, map).setup().get();
        // Drawn once, as a display does: the map reports itself loaded on its first draw.
        View root = amap.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ServiceHost.idle();
        // Exactly one marker is expected: the reported place.
        List<Marker> markers = ((MapView) amap.findViewById(R.id.map)).getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        return markers.get(0);
    }

    @Test
    public void foundMessageNotifiesAndShowsThePlace() throws Exception {
        startBluetoothService();
        push("{\"msgtype\":\"found\",\"M\":\"" + TAG_MAC + "\",\"T\":\"" + WHEN + "\",\"L\":\"" + LON
                + "\",\"A\":\"" + LAT + "\"}");
        Marker marker = openFoundNotificationOnTheMap(WHEN);
        assertEquals(LAT, marker.getPosition().latitude, 1e-5);
        assertEquals(LON, marker.getPosition().longitude, 1e-5);
        // The stored found time is the tick parsed from the message's "T" field, not the time of
        // receipt.
        assertEquals(Utils.convertTimeStrToLongTime(WHEN), prefs.getLastTimeFoundByOthers(TAG_MAC));
    }

    @Test
    public void pollingFindsAServerSightingOfALostTag() throws Exception {
        // Binds the tag and declares it lost on the server, so that the sighting below is recorded
        // against a lost tag.
        new BindCommand(app, "Keys", TAG_MAC, "0").execTask();
        new LostDeclareCommand(app, TAG_MAC, 1, "", LON, LAT, "2024-05-01 09:00:00").execTask();
        Location seen = new Location(LocationManager.NETWORK_PROVIDER);
        seen.setLatitude(LAT);
        seen.setLongitude(LON);
        long foundTick = Utils.convertTimeStrToLongTime(WHEN);
        // Reports the sighting at WHEN's tick. No push() follows, so the notification can only
        // come from the service asking the server once it starts.
        new ReportUnkownTrackLocationCommand(app, new ArrayList<>(Collections.singletonList(TAG_MAC)), seen,
                foundTick).execTask();
        startBluetoothService();
        Marker marker = openFoundNotificationOnTheMap(WHEN);
        assertEquals(LAT, marker.getPosition().latitude, 1e-6);
        assertEquals(foundTick, prefs.getLastTimeFoundByOthers(TAG_MAC));
    }

    @Test
    public void scanMessageLetsTheNextSightingBeReportedAtOnce() throws Exception {
        String other = "C0:11:22:33:44:77";
        startBluetoothService();
        // Marks a sighting of an unowned tag as just reported. The "scan" message must reset the
        // tick to 0 so that the next sighting is not held back.
        prefs.saveFoundTrackLastRptTick(other, System.currentTimeMillis());
        push("{\"msgtype\":\"scan\",\"M\":\"" + other + "\"}");
        waitFor(() -> prefs.getFoundTrackLastRptTick(other) == 0);
    }

    @Test
    public void logoutMessageChecksWithTheServerAtOnceAndLogsOffASessionEndedElsewhere() throws Exception {
        // With a keep-alive recorded as just sent, no "alive" request goes out on its own; the
        // check at the next steps therefore counts only what the logout message causes.
        prefs.saveLastSrvReportTime();   // a keep-alive was just sent
        startBluetoothService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The channel ID comes from the bind broadcast that PushManager.startWork sends; the test
        // waits until it is saved.
        waitFor(() -> prefs.getPushUserChannID() != null);
        assertEquals(0, server.received("alive"));
        push("{\"msgtype\":\"logout\"}");
        // The logout message triggers exactly one "alive" request, and the server then holds this
        // device's channel.
        waitFor(() -> server.received("alive") == 1);
        assertEquals(prefs.getPushUserChannID(), server.pushChannel(EMAIL));
        // While the server still knows the session, the logout flag stays false and the user stays
        // logged in.
        assertFalse(TrackPushMsgRcvr.msRcvLogoutPushMsg);
        assertTrue(prefs.validUserLog());   // the server still knows the session

        // Ends the session on the server. The second logout message must now show the
        // repeat-logoff prompt; OK clears the login, finishes the home screen and opens
        // LoginActivity.
        server.signInElsewhere(EMAIL);
        push("{\"msgtype\":\"logout\"}");
        clickOk(app.getString(R.string.warm_prompt_repeat_logoff));
        assertFalse(prefs.validUserLog());
        assertTrue(main.isFinishing());
        assertNotNull(started(LoginActivity.class));
    }

    @Test
    public void malformedOrUnexpectedMessagesAreDropped() throws Exception {
        TrackR other = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        other.setMacAddress("C0:11:22:33:44:66");
        other.setTrackName("Bag");
        assertTrue(prefs.saveNewTrack(other));   // owned but not declared lost
        startBluetoothService();
        push("{not json");
        push("{\"M\":\"" + TAG_MAC + "\"}");
        push("{\"msgtype\":\"found\",\"M\":\"" + TAG_MAC + "\",\"L\":\"" + LON + "\",\"A\":\"" + LAT + "\"}");
        push("{\"msgtype\":\"found\",\"T\":\"" + WHEN + "\",\"L\":\"" + LON + "\",\"A\":\"" + LAT + "\"}");
        push("{\"msgtype\":\"found\",\"M\":\"" + TAG_MAC + "\",\"T\":\"yesterday\",\"L\":\"" + LON + "\",\"A\":\""
                + LAT + "\"}");
        push("{\"msgtype\":\"found\",\"M\":\"" + TAG_MAC + "\",\"T\":\"" + WHEN + "\",\"L\":\"0\",\"A\":\"0\"}");
        push("{\"msgtype\":\"found\",\"M\":\"" + TAG_MAC + "\",\"T\":\"" + WHEN + "\",\"L\":\"\",\"A\":\"" + LAT + "\"}");
        push("{\"msgtype\":\"found\",\"M\":\"C0:11:22:33:44:66\",\"T\":\"" + WHEN + "\",\"L\":\"" + LON
                + "\",\"A\":\"" + LAT + "\"}");
        push("{\"msgtype\":\"scan\"}");
        // Nothing positive can be waited for here, so a fixed pause followed by idling gives late
        // handling its chance before absence is asserted.
        Thread.sleep(200);
        ServiceHost.idle();
        assertNull(foundNotification());
        // -1 means no found time was ever recorded, for the lost tag and for the tag that is not
        // lost alike.
        assertEquals(-1, prefs.getLastTimeFoundByOthers(TAG_MAC));
        assertEquals(-1, prefs.getLastTimeFoundByOthers("C0:11:22:33:44:66"));
    }
}
