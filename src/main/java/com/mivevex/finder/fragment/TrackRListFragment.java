/*
 * Shows the user's stored trackers in a list, with a hint bar that reports Bluetooth, location and
 * connection problems and turns a tap into the matching settings or restart dialog. onCreateView
 * builds the views, starts BluetoothLeService and registers one receiver for service, adapter and
 * keep-alive broadcasts. The receiver stores error state in mTrackAddrBlueRstar and
 * mCenteralBlueError, and updateHintInformation reads those fields to choose the bar's text and
 * tag. onClick reads the tag back to pick a dialog. A Bluetooth restart disables the adapter and
 * posts a delayed message whose handler turns it back on.
 */
package com.mivevex.finder.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.activity.DeviceSelPairAcitivty;
import com.mivevex.finder.activity.LockMainActivity;
import com.mivevex.finder.activity.LoginActivity;
import com.mivevex.finder.activity.TrackRMainActivity;
import com.mivevex.finder.adapter.TrackRListAdapter;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TrackLocationMgr;
import com.mivevex.finder.util.KeepAliveWithSrv;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.baidu.android.pushservice.PushManager;

import java.util.Set;

/**
 * Handles clicks on the hint bar through onClick and taps on list rows through onItemClick; both
 * listeners are wired in onCreateView.
 */
public class TrackRListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Tag values stored on the hint text view so onClick can tell which problem is shown; tracker
     * and central Bluetooth errors share the value 3.
     */
    public static final int HINT_BLUETOOTH_CLOSE_TAG = 1;
    public static final int HINT_LOCATION_CLOSE_TAG = 2;
    public static final int HINT_BLUETOOTH_ERROR_TAG = 3;
    public static final int HINT_LOCATION_PERMIT_TAG = 5;

    /**
     * The only message code mHander acts on; it ends a Bluetooth restart by enabling the adapter
     * again.
     */
    public static final int MSG_START_BLUE_SRV = 4;
    /**
     * Delay in milliseconds between disabling and re-enabling the adapter, so 5000 gives a
     * five-second gap.
     */
    public static final int MAX_STOP_AND_START_PERIOD = 5000 ;

    private static final String LOG_TAG = "MainTrackRListActivity";
    /**
     * Request code for the coarse location permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_RSLT = 25;

    /**
     * Null on a device with no Bluetooth adapter, so every use first checks for null and falls
     * back to a toast.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private ListView mListView;
    private TrackRListAdapter mListViewAdapter;
    /**
     * The clickable hint bar, shown or hidden by updateHintInformation.
     */
    private RelativeLayout mNoLocationProviderAlertLayout;
    /**
     * Carries both the hint text and a HINT_*_TAG value that onClick reads.
     */
    private TextView mHintTextView;
    private PrefsManager mPrefsManager;

    private TrackLocationMgr mLocationManager;
    /**
     * Address of the tracker whose connection the service reported as failed, or null when no
     * tracker error is pending.
     */
    private String mTrackAddrBlueRstar = null;
    /**
     * Set when the service reports a central scan error and cleared when it reports the restart
     * case.
     */
    private Boolean mCenteralBlueError = false;
    /**
     * Created in onCreateView on the main thread, so delayed messages run on the same thread as
     * the dialogs they close.
     */
    Handler mHander;
    /**
     * Spinner shown during a Bluetooth restart; created in the restart dialog's OK handler and
     * dismissed by mHander.
     */
    private ProgressDialog mRestartBlueProcessDlg;
    /**
     * Stays null when TrackRApplication has no application context yet.
     */
    private KeepAliveWithSrv mKeepAliveInst = null;
    /**
     * Kept in a field so the same receiver instance can be unregistered in onDestroy.
     */
    private BroadcastReceiver mGattUpdateReceiver = null;


    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment TrackRListFragment.
     */
    public static TrackRListFragment newInstance() {
        // Attaches an empty arguments bundle, so getArguments returns non-null for instances made
        // here.
        TrackRListFragment fragment = new TrackRListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_main_track_rlist, container, false);

        TrackLog.i(LOG_TAG, "App " + LOG_TAG + " start.");
        // The same preferences object is passed to the list adapter, so the list and this fragment
        // read the same stored trackers.
        mPrefsManager = PrefsManager.singleInstance(getActivity());

        mListView = (ListView) view.findViewById(R.id.listview);
        mListViewAdapter = new TrackRListAdapter(getActivity(), mPrefsManager);
        mListView.setAdapter(mListViewAdapter);

        // getDefaultAdapter returns null when the hardware has no Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        PushManager.startWork(getContext().getApplicationContext(),
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
        Set<String> trackIds = mPrefsManager.getTrackIds();
        // With no stored tracker ids the pairing screen opens at once, while this view still
        // finishes building behind it.
        if (trackIds.isEmpty()) {
            addNewTrackR();//路由跳转到添加TrackR界面
        }

        mNoLocationProviderAlertLayout = (RelativeLayout) view.findViewById(R.id.noLocationProviderAlertLayout);
        mNoLocationProviderAlertLayout.setOnClickListener(this);

        mListView.setOnItemClickListener(this);//设置监听事件TrackR的点击选项
        mLocationManager = TrackLocationMgr.shareMgr(getContext());
        mHintTextView = (TextView) view.findViewById(R.id.hintTextViewBar);

        // startService on a service that is already running only delivers another start request,
        // so recreating the view does not create a second service.
        Intent gattServiceIntent = new Intent(getContext(), BluetoothLeService.class);
        getContext().startService(gattServiceIntent);

        //添加广播机制
        // The receiver is registered with the first view only and unregistered in onDestroy. Its
        // callbacks use the views and fields that the latest onCreateView set above.
        if (mGattUpdateReceiver == null) {
            mGattUpdateReceiver = new MainTrackListReceiver();
            getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // If the application context is missing, mKeepAliveInst is not created here and keeps its
        // earlier value.
        Context appContext = TrackRApplication.getAppContext();
        if (appContext != null) {
            mKeepAliveInst = new KeepAliveWithSrv(appContext);
        }

        TrackLog.i(LOG_TAG, "OnCreate complete");

        // Handles the message posted by the restart dialog: it closes the spinner and then enables
        // the adapter; any other message code is ignored.
        mHander = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                TrackLog.i(LOG_TAG, "handling Msg "+msg.toString());
                switch(msg.what){
                    case MSG_START_BLUE_SRV:
                        // The spinner exists by now because the same click that posted this
                        // message created it right after posting, on this thread.
                        mRestartBlueProcessDlg.dismiss();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.enable();
                        } else {
                            Utils.toastShowLong(getActivity(), "iTrack app found you phone that not support bluetooth4.0.");
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        return view;
    }

    /**
     * Lists the seven actions MainTrackListReceiver handles, from the service, the system
     * Bluetooth adapter and the keep-alive helper.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH);
        intentFilter.addAction(BluetoothLeService.ACTION_BLUE_SRV_CREATE_CMP_STATUS);
        intentFilter.addAction(BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG);
        intentFilter.addAction(KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD);
        intentFilter.addAction(KeepAliveWithSrv.ACTION_NEED_UPDATE_APP);


        return intentFilter;
    }

    @Override
    public void onDestroy() {

        // Unregisters only when a receiver was registered, pairing with the single registration in
        // onCreateView.
        if (mGattUpdateReceiver != null) {
            getContext().unregisterReceiver(mGattUpdateReceiver);
        }

        super.onDestroy();
        TrackLog.i(LOG_TAG, "onDestroy complete");
    }

    /**
     * A user who is no longer logged in is sent to LoginActivity and the host activity is
     * finished; otherwise the list, the hint bar and the server keep-alive check are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mPrefsManager.validUserLog()) {
            startActivity(new Intent(getContext(), LoginActivity.class));
            getActivity().finish();
        } else {
            mListViewAdapter.updateData();
            updateHintInformation();
            mKeepAliveInst.checkKeepAliveWithSrv();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackLog.v(LOG_TAG, "onStart complete");
    }

    /**
     * Works out four conditions and shows only the first that holds, in this order: Bluetooth off,
     * location permission missing, location provider off, tracker error, central error. For
     * example, with Bluetooth on, permission granted, the provider off and a tracker error
     * pending, the bar shows the location-provider text with tag 2.
     */
    private void updateHintInformation() {
        boolean isBluetoothClose = false;
        boolean isLocationClose  = false;
        boolean isBluetoothTrackError = false;
        boolean issLocationPermitClose = false;

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isBluetoothClose = true;
        }

        if (!checkLocationProviverAvailable()) {
            isLocationClose = true;
        }

        if(!checkLocationPermit()) {
            issLocationPermitClose = true;
        }

        // The receiver decides what counts as a tracker error; this only checks whether an address
        // is stored.
        if (mTrackAddrBlueRstar != null) {
            isBluetoothTrackError = true;
        }

        if (isBluetoothClose) {
            mHintTextView.setText(R.string.no_bluetooth_srv_available);
            mHintTextView.setTag(HINT_BLUETOOTH_CLOSE_TAG);
        } else if (issLocationPermitClose) {
            mHintTextView.setText(R.string.location_permit_not_available);
            mHintTextView.setTag(HINT_LOCATION_PERMIT_TAG);
        } else if (isLocationClose) {
            mHintTextView.setText(R.string.no_location_provider_available);
            mHintTextView.setTag(HINT_LOCATION_CLOSE_TAG);
        } else if(isBluetoothTrackError) {
            // If the address matches no stored tracker, the text and tag keep their previous
            // values, yet the bar is still shown below.
            TrackR errTrack = mPrefsManager.getTrack(mTrackAddrBlueRstar);
            if (errTrack != null) {
                String strHintInfo = String.format("%s \"%s\" %s",
                        getString(R.string.bluetooth_sr_err_need_restart1),
                        errTrack.getTrackName(),
                        getString( R.string.bluetooth_sr_err_need_restart2));
                mHintTextView.setText(strHintInfo);
                mHintTextView.setTag(HINT_BLUETOOTH_ERROR_TAG);
            }
        }  else if( mCenteralBlueError) {
            mHintTextView.setText(R.string.bluetooth_central_sr_err_need_restart);
            mHintTextView.setTag(HINT_BLUETOOTH_ERROR_TAG);
        }

        // Visibility tests every condition, not just the one whose text was chosen, so any single
        // problem keeps the bar visible.
        if (isBluetoothClose || issLocationPermitClose || isLocationClose || isBluetoothTrackError || mCenteralBlueError) {
            mNoLocationProviderAlertLayout.setVisibility(View.VISIBLE);
        } else {
            mNoLocationProviderAlertLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to TrackLocationMgr; false means no location provider is available.
     */
    private boolean checkLocationProviverAvailable() {
        return mLocationManager.getLocationAvailable();
    }

    /**
     * The runtime permission is checked only when Utils.isMPhone() is true; on other devices
     * permission counts as granted.
     */
    private boolean checkLocationPermit() {
        if (Utils.isMPhone()) {
            return Utils.isLocationPermission(getContext());
        }

        return true;
    }

    /**
     * OK asks the adapter to turn on and the new state arrives later through ACTION_STATE_CHANGED;
     * Cancel only closes the dialog.
     */
    private void showPromptBluetoothDisabledDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(getString(R.string.notice));
        dlg.setMessage(getString(R.string.bluethoot_disabled));
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.enable();
                } else {
                    Utils.toastShowLong(getActivity(), "iTrack app found you phone that not support bluetooth4.0.");
                }
            }
        });

        dlg.setNegativeButton(R.string.cancel, null);
        dlg.show();
    }

    /**
     * The message depends on Utils.isMPhone(), and OK checks the provider again at click time,
     * opening the system location settings only if it is still off.
     */
    private void showPromptOpenLocationServiceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        if (Utils.isMPhone()) {
            builder.setMessage(getString(R.string.location_permit_needed_for_ble));
        } else {
            builder.setMessage(getString(R.string.warm_prompt_open_location_service));
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean bLocationAvailable = mLocationManager.getLocationAvailable();
                if (!bLocationAvailable) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * OK opens this app's details page in system settings, built from the package name, where the
     * location permission can be granted.
     */
    private void showPromptOpenAppLocationPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        if (Utils.isMPhone()) {
            builder.setMessage(getString(R.string.location_permit_needed_for_ble));
        } else {
            builder.setMessage(getString(R.string.warm_prompt_open_location_service));
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showPromptBluetoothPermitDialog() {

        // Asks for coarse location under REQUEST_LOCATION_RSLT; the answer comes back in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_RSLT);

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_CONTACTS)) {
            Utils.toastShow(getContext(), R.string.location_permit_needed_for_ble);
        }

        // Opens the app details settings page right after the request, with the same intent as the
        // permission dialog above.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * For the location request only the first grant result is read, and a denial shows a long
     * toast; other request codes are passed to the superclass only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_RSLT:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Utils.toastShowLong(getContext(), R.string.location_permit_needed_for_ble_dis_allowed);
                }
                break;
            default:
                break;
        }
    }

    /**
     * OK disables the adapter, posts MSG_START_BLUE_SRV to run 5000 ms later and shows a spinner
     * until the handler enables the adapter again.
     */
    private void showPromptBluetoothRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.notice);
        builder.setMessage(getString(R.string.error_bluetooth_need_restart_desc));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.disable();

                    mHander.sendEmptyMessageDelayed(MSG_START_BLUE_SRV, MAX_STOP_AND_START_PERIOD);

                    mRestartBlueProcessDlg = new ProgressDialog(getActivity());
                    mRestartBlueProcessDlg.setTitle(getString(R.string.wait_a_moment));
                    mRestartBlueProcessDlg.setMessage(getString(R.string.error_bluetooth_restart_process));
                    mRestartBlueProcessDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mRestartBlueProcessDlg.show();
                } else {
                    Utils.toastShowLong(getActivity(), "iTrack app found you phone that not support bluetooth4.0.");
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }


    /**
     * Only the hint bar's id is handled; other views registered with this listener do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.noLocationProviderAlertLayout:
                Integer viewTag = (Integer) mHintTextView.getTag();
                // The tag is one of the HINT_*_TAG values written by updateHintInformation, and
                // each value maps to exactly one dialog. It is still null when the bar shows for a
                // track error whose address is no stored track.
                if (viewTag == null) {
                    break;
                }
                // The boxed tag is unboxed for each comparison, which is why the null check must
                // come first.
                if (viewTag == HINT_LOCATION_CLOSE_TAG) {
                    showPromptOpenLocationServiceDialog();
                } else if (viewTag == HINT_BLUETOOTH_CLOSE_TAG) {
                    showPromptBluetoothDisabledDialog();
                } else if (viewTag == HINT_BLUETOOTH_ERROR_TAG){
                    showPromptBluetoothRestartDialog();
                } else if (viewTag == HINT_LOCATION_PERMIT_TAG) {
                    showPromptOpenAppLocationPermissionDialog();
                }

                break;
        }
    }

    //向本地list中添加列表项
    public void onAddClick() {
        addNewTrackR();
    }

    private void addNewTrackR() {
        Intent i = new Intent(getActivity(), DeviceSelPairAcitivty.class);
        startActivity(i);
    }


    /**
     * Each list item is a tracker's Bluetooth address; lock devices open LockMainActivity and all
     * other types open TrackRMainActivity, each getting the address under its own extra key.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String address = (String) mListViewAdapter.getItem(position);
        TrackR track = mPrefsManager.getTrack(address);
        if (track.getDeviceType() == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE) {
            Intent i = new Intent(getContext(), LockMainActivity.class);
            i.putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, address);
            startActivity(i);
        } else {
            Intent i = new Intent(getContext(), TrackRMainActivity.class);
            i.putExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, address);
            startActivity(i);
        }
    }

    /**
     * The cast assumes the host's application object is a TrackRApplication, which holds the
     * running BluetoothLeService.
     */
    public BluetoothLeService getBluetoothLeService() {

        TrackRApplication app = (TrackRApplication) getActivity().getApplication();

        return app.getBluetootLeService();
    }

    /**
     * An inner class so its callbacks can read and write the fragment's fields; registered without
     * a handler, it runs on the main thread.
     */
    public class MainTrackListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
                mListViewAdapter.updateData();
                TrackLog.i(LOG_TAG, "receive Track connection changed, now update UIView");

            } else if (BluetoothLeService.ACTION_BLUE_SRV_CREATE_CMP_STATUS.equals(action)) {
                mListViewAdapter.updateData();
                TrackLog.i(LOG_TAG, "receive ACTION_BLUE_SRV_CREATE_CMP_STATUS, now update UIView");

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The new state is only logged; updateHintInformation reads the adapter's enabled
                // flag itself.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                TrackLog.i(LOG_TAG, "receive bluetooth services is off, now update UIView" + state);
                updateHintInformation();

            } else if (BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH.equals(action)) {
                // An error type matching none of the four cases leaves both error fields unchanged
                // but still refreshes the hint.
                int nErrorType = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
                String strMacAddr = null;
                if (intent.hasExtra(BluetoothLeService.INTENT_EXTRA_DATA2)) {
                    strMacAddr = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_DATA2);
                }

                // 1: track error, 2: track error cleared, 3: central error, 4: central error cleared
                if (nErrorType == BluetoothLeService.BLUE_RST_TRACK_CONN_ERR) {
                    TrackLog.i(LOG_TAG, "receive bluetooth track fatal error, " +
                            "now update hint info");
                    // If the address extra was missing, strMacAddr is null here, which clears the
                    // tracker error just like the normal case.
                    mTrackAddrBlueRstar = strMacAddr;
                } else if (nErrorType == BluetoothLeService.BLUE_RST_TRACK_CONN_NORMAL) {

                    mTrackAddrBlueRstar = null;
                } else if (nErrorType == BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_SCAN) {
                    mCenteralBlueError = true;
                } else if (nErrorType == BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_RESTART) {
                    mCenteralBlueError = false;
                }
                updateHintInformation();

            } else if (KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD.equals(action)) {
                // Acts only while a user is logged in: a push-triggered logout reruns the
                // keep-alive check, and any other logout shows the logoff dialog.
                boolean bPushMsg = intent.getBooleanExtra(KeepAliveWithSrv.LOGOUT_PARA, false);
                //if user has been login the local old account, need logoff.
                if (mPrefsManager.validUserLog()) {
                    TrackLog.d(LOG_TAG, "Receive logout message, now quit.");
                    if (bPushMsg) {
                        mKeepAliveInst.checkKeepAliveWithSrv();
                    } else {
                        showQuitLogoffDlg();
                    }
                }
            } else if (KeepAliveWithSrv.ACTION_NEED_UPDATE_APP.equals(action)) {
                    TrackLog.d(LOG_TAG, "Receive update app message, now hint.");
                    // Shown each time the broadcast arrives, whatever the login state.
                    showUpdateVerDlg();
            } else if (BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG.equals(action)) {
                // The list is refreshed only for the two address notifications and only when they
                // carry a non-empty address string.
                int locationType = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
                if (locationType == BluetoothLeService.LOCATION_NTF_GET_ADDRESS ||
                        locationType == BluetoothLeService.LOCATION_NTF_GET_GPS_2_ADDRESS) {
                    String strAddress = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_DATA1);
                    if (strAddress != null && !(strAddress.equals(""))) {
                        mListViewAdapter.updateData();
                    }
                }

            }
        }
    }

    /**
     * The dialog has no cancel button; OK clears the login, clears the saved-password choice and
     * sends ACTION_USER_LOGOUT to other receivers, then checks the login state again.
     */
    private void showQuitLogoffDlg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.warm_prompt_repeat_logoff));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                mPrefsManager.logoutUser();
                mPrefsManager.setSavePasswordChecked(false);
                getContext().sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));

                // Checked after logoutUser, so normally the login has become invalid and the user
                // lands on the login screen.
                if (!mPrefsManager.validUserLog()) {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                    getActivity().finish();
                } else {
                    TrackLog.v(LOG_TAG, "User logout during another phone login");
                }

            }
        });

        builder.show();
    }

    /**
     * The version warning has a single button that only closes it; its title reuses the login
     * failure string.
     */
    private void showUpdateVerDlg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.login_fail);
        builder.setMessage(getString(R.string.version_to_low));
        builder.setNegativeButton(R.string.ok, null);
        builder.show();

    }
}
