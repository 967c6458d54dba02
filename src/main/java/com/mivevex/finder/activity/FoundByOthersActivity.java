/*
 * Shows a dialog saying that another user found the tracker with a given address, at a given time,
 * and offers to show where. onCreate clears the matching notification, finishes early if
 * `validUserLog` fails or no address extra is present, then loads the stored track and builds the
 * dialog once in ensureDialog. onResume shows that dialog. Both of its buttons report to onClick,
 * which finishes the activity, after first passing the address to `LocUtils.viewLocation` for the
 * positive button.
 */
package com.mivevex.finder.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.LocUtils;
import com.mivevex.finder.util.TrackLog;

public class FoundByOthersActivity extends AppBaseActivity implements DialogInterface.OnClickListener {
    private PrefsManager mPrefsManager;
    public static final String EXTRA_TRACK_ADDRESS = "track_address";
    public static final String EXTRA_TRACK_TIME = "track_time";
    private static final String LOG_TAG = "FoundByOthersActivity";
    private String mFindTrackAddress;
    private String mFindTime;
    private AlertDialog mAlertDialog;
    private TrackR mTrackR;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancelling by the id that BluetoothLeService uses clears the found-by-others
        // notification as soon as this screen opens, even if the activity then finishes early.
        NotificationManager manager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(BluetoothLeService.NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS);

        mPrefsManager = PrefsManager.singleInstance(this);
        // Finishing here, before setContentView and ensureDialog, keeps the lifecycle from
        // reaching onResume, which calls show on mAlertDialog.
        if (!mPrefsManager.validUserLog()) {
            finish();
            return;
        }
        Intent data = getIntent();
        mFindTrackAddress = data.getStringExtra(EXTRA_TRACK_ADDRESS);
        if (mFindTrackAddress == null) {
            finish();
            return;
        }

        // The time extra is optional; when it is absent, null goes into the message format as is.
        mFindTime = data.getStringExtra(EXTRA_TRACK_TIME);

        setContentView(R.layout.activity_disconnect_alert);
        mTrackR = mPrefsManager.getTrack(mFindTrackAddress);
        ensureDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored, but the address and time fields keep the values read in
        // onCreate.
        setIntent(intent);
        ensureDialog();
    }

    private void ensureDialog() {
        // The dialog is built only once per activity instance, so later calls from onNewIntent
        // leave the existing message unchanged.
        if (mAlertDialog == null) {
            Builder builder = new Builder(this);
            String trackName ="";
            if(mTrackR != null)
            {
                trackName = mTrackR.getTrackName();
                // An empty stored name falls back to the default name for the track type, used as
                // an index. For example, type 2 with three default names gives `typeNames[2]`,
                // while type 5 keeps the empty string. A null track also leaves the name empty.
                if(TextUtils.isEmpty(trackName))
                {
                    String[] typeNames = getResources().getStringArray(R.array.default_type_names);
                    if(mTrackR.getTrackType() < typeNames.length)
                    {
                        trackName = typeNames[mTrackR.getTrackType()];
                    }
                }
            }
            builder.setTitle(R.string.track_hint_app);
            builder.setMessage(getString(R.string.found_by_other_desc, trackName, mFindTime));
            // Both buttons use this activity as their listener, so onClick tells them apart by
            // `which`.
            builder.setNegativeButton(getString(R.string.cancel), this);
            builder.setPositiveButton(getString(R.string.details_ok), this);
            mAlertDialog = builder.create();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // 跳转到地图显示
                LocUtils.viewLocation(this, mFindTrackAddress);
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown again on every resume, and it only goes away when a button finishes
        // the activity.
        mAlertDialog.show();
        TrackLog.v(LOG_TAG, "onResume called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackLog.v(LOG_TAG, "onPause called.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrackLog.i(LOG_TAG, mFindTrackAddress + ":onDestroy complete");
    }

}
