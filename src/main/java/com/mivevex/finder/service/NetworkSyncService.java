/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking execTask calls
 * stay off the main thread. It acts only on the after-login sync action and only for a signed-in
 * user. It reads the pending removals and changes from PrefsManager, then handles all removals
 * before any changes. Failures are logged and left unmarked, so the next sync run sends them
 * again.
 */
package com.mivevex.finder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.BindCommand;
import com.mivevex.finder.network.UnbindCommand;
import com.mivevex.finder.network.UpdateTrackImageCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;

import java.util.ArrayList;

/**
 * Sends the device changes that did not reach the server yet: removed devices are unbound,
 * changed ones are bound and their picture uploaded. Each part is marked synced only after its
 * command succeeds.
 */
public class NetworkSyncService extends IntentService {
    private static final String LOG_TAG = "NetworkSyncService";
    static final String ACTION_SYNC_AFTER_LOGIN = "server_intent_action_sync_after_login";

    public NetworkSyncService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SYNC_AFTER_LOGIN.equals(intent.getAction())) {
            return;
        }
        Context ctx = getApplicationContext();
        PrefsManager prefs = PrefsManager.singleInstance(ctx);
        // Without a login nothing is sent, and the pending changes stay in prefs.
        if (!prefs.validUserLog()) {
            return;
        }
        ArrayList<TrackR> rmvedTrackList = new ArrayList<TrackR>();
        ArrayList<TrackR> mdfedTrackList = new ArrayList<TrackR>();
        // Fills both lists from prefs: devices removed locally, and devices whose info or picture
        // still awaits the server.
        prefs.getUnsyncedTrackIds(rmvedTrackList, mdfedTrackList);

        for (TrackR track : rmvedTrackList) {
            UnbindCommand unbindCommand = new UnbindCommand(ctx, track.getMacAddress());
            unbindCommand.execTask();
            if (unbindCommand.success()) {
                // For a removed device this also drops its local record.
                prefs.saveTrackInfoSync2SrvCmp(track.getMacAddress(), true);
            } else {
                TrackLog.e(LOG_TAG, track.getMacAddress() + ":sync unbind to server failed");
            }
        }

        for (TrackR track : mdfedTrackList) {
            // A failed bind skips the picture upload for this device via continue, leaving both
            // parts pending.
            if (!track.getInfoSyncCmp()) {
                BindCommand bindCommand = new BindCommand(ctx, track.getTrackName(),
                        track.getMacAddress(), String.valueOf(track.getTrackType()));
                bindCommand.execTask();
                if (!bindCommand.success()) {
                    TrackLog.e(LOG_TAG, track.getMacAddress() + ":sync bind to server failed");
                    continue;
                }
                // Marks only the info part; the picture has its own flag, so a device can end a
                // run half synced.
                prefs.saveTrackInfoSync2SrvCmp(track.getMacAddress(), true);
            }
            if (!track.getPicSyncSrvCmp()) {
                UpdateTrackImageCommand imageCommand = new UpdateTrackImageCommand(ctx,
                        track.getMacAddress(), track.getPicID(), prefs.getPicFileName(track.getMacAddress()));
                imageCommand.execTask();
                if (imageCommand.success()) {
                    prefs.saveTrackPicSync2SrvCmp(track.getMacAddress(), true);
                } else {
                    TrackLog.e(LOG_TAG, track.getMacAddress() + ":sync picture to server failed");
                }
            }
        }
    }
}
