/*
 * Shows the per-device alert settings for the device in mDeviceAddress (phone alert, disconnect
 * alert and, when the device has one, moving alert) as checkboxes loaded from PrefsManager, and
 * forwards user toggles to the host activity through OnFragmentInteractionListener. mDeviceAddress
 * must be assigned before the view is created, because onCreateView reads every stored setting
 * with it. onAttach takes the host as listener, and onCreateView reports to it through
 * onFragementInited. Each switch handler returns whether the change was accepted, and a false
 * result flips the checkbox back. Turning the disconnect alert on first passes the BLE service
 * checks and then a confirmation dialog.
 */
package com.mivevex.finder.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.Utils;

public class TrackRSecondFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Stays false until onCreateView has found every checkbox, so isViewInited tells callers
     * whether the public checkbox fields can be used.
     */
    private boolean mViewInited = false;
    /**
     * Key for every PrefsManager lookup and BLE service query in this fragment; it is read during
     * onCreateView, so it has to be set before the view is created.
     */
    public String mDeviceAddress;
    public boolean isViewInited() {
        return mViewInited;
    }
    private RelativeLayout mMoveAlertView;
    public CheckBox mMovingAlertChkBox;
    public CheckBox mPhoneAlertChkBox;
    public CheckBox mDevAlertChkBox;

    public static TrackRSecondFragment newInstance() {
        TrackRSecondFragment fragment = new TrackRSecondFragment();

        return fragment;
    }

    public TrackRSecondFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_track_2,container, false);
        boolean deviceAlertStatus;
        PrefsManager prefsManager = PrefsManager.singleInstance(getContext());

        boolean phoneAlertStatus = prefsManager.getPhoneAlertCfg(mDeviceAddress);
        mPhoneAlertChkBox = (CheckBox) v.findViewById(R.id.phone_alert_checkbox);
        mPhoneAlertChkBox.setChecked(phoneAlertStatus);
        // The stored state is applied before the listener is attached, so loading it does not call
        // the host back.
        mPhoneAlertChkBox.setOnCheckedChangeListener(this);
        // The disconnect setting is stored as an int, and any value other than
        // TrackR.DEV_DISCONN_ALERT_ENABLE leaves the box unchecked.
        deviceAlertStatus = (prefsManager.getDeviceDisconnAlertCfg(mDeviceAddress) == TrackR.DEV_DISCONN_ALERT_ENABLE);

        mDevAlertChkBox = (CheckBox) v.findViewById(R.id.track_disconn_alert_checkbox);
        mDevAlertChkBox.setChecked(deviceAlertStatus);
        mDevAlertChkBox.setOnCheckedChangeListener(this);

        mMoveAlertView = (RelativeLayout) v.findViewById(R.id.track_move_alert_rly);
        mMovingAlertChkBox = (CheckBox) v.findViewById(R.id.track_move_alert_checkbox);
        // Here the listener is attached before setChecked, but the isPressed guard in
        // onCheckedChanged keeps that programmatic change from reaching the host.
        mMovingAlertChkBox.setOnCheckedChangeListener(this);


        // 1: moving alert on, 2: moving alert off, otherwise the device has no moving alert
        int nMoveAlertCfg = prefsManager.getDevMovingAlertCfg(mDeviceAddress);
        if (nMoveAlertCfg == 1) {
            mMoveAlertView.setVisibility(View.VISIBLE);
            mMovingAlertChkBox.setChecked(true);
        } else if (nMoveAlertCfg == 2) {
            mMoveAlertView.setVisibility(View.VISIBLE);
            mMovingAlertChkBox.setChecked(false);
        } else {
            // Any other stored value, 0 for example, means the device has no moving alert, so both
            // the row and its divider line are hidden.
            mMoveAlertView.setVisibility(View.GONE);
            v.findViewById(R.id.viewMoveAlertLine).setVisibility(View.GONE);
        }

        RelativeLayout detailRly = (RelativeLayout) v.findViewById(R.id.moreDetails);
        detailRly.setOnClickListener(this);

        // The host is notified before mViewInited turns true, so inside onFragementInited
        // isViewInited still returns false even though the checkboxes are already set.
        mListener.onFragementInited();
        mViewInited = true;
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, and the click and
        // toggle handlers then do nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes the null checks in onClick and onCheckedChanged drop events
        // that arrive after detach.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            switch(v.getId()) {
                case R.id.moreDetails:
                    mListener.onDetailsButtonClick(v);
                    break;
                default:
                    break;
            }
        }
    }

    private OnFragmentInteractionListener mListener;
    public interface OnFragmentInteractionListener {
        BluetoothLeService getBleSrv();
        boolean onPhoneAlertSwitch(boolean isChecked);
        boolean onDeviceAlertSwitch(boolean isChecked);
        boolean onMoveAlertSwitch(boolean isChecked);
        void onFragementInited();
        void onDetailsButtonClick(View v);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed separates a user touch from setChecked calls made in code, so the reverts
        // below fire this callback again without looping back to the host.
        if (buttonView.isPressed() && mListener != null) {
            if (buttonView.getId() == R.id.phone_alert_checkbox) {
                if(!mListener.onPhoneAlertSwitch(isChecked)) {
                    // Undo when the host refuses, for example a refused uncheck (isChecked false)
                    // sets the box back to true.
                    mPhoneAlertChkBox.setChecked(isChecked ? false : true );
                }
            } else if (buttonView.getId() == R.id.track_disconn_alert_checkbox) {

                // Both checks only run when the host has a service; with a null service the toggle
                // goes straight on to confirmation or to the host.
                BluetoothLeService bleSrv = mListener.getBleSrv();
                if(bleSrv != null) {
                    if (!bleSrv.isTrackConnected(mDeviceAddress)) {
                        Utils.toastShow(getContext(), getString(R.string.disconnect_not_allowed_action));
                        mDevAlertChkBox.setChecked(isChecked ? false: true);
                        return;
                    }
                    if (!bleSrv.isDevSupportDisconnAlert(mDeviceAddress)) {
                        Utils.toastShow(getContext(), R.string.DEVICE_NOT_SUPPORT_DIS_ALM);
                        mDevAlertChkBox.setChecked(isChecked ? false: true);
                        return;
                    }
                }
                // Enabling waits for confirmation in makeShureAlertSwitch, while disabling is sent
                // to the host at once.
                if(isChecked) makeShureAlertSwitch(isChecked);
                else {
                    if(!mListener.onDeviceAlertSwitch(isChecked)) {
                        mDevAlertChkBox.setChecked(isChecked ? false : true);
                    }
                }
            } else if (buttonView.getId() == R.id.track_move_alert_checkbox) {
                if(!mListener.onMoveAlertSwitch(isChecked)) {
                    mMovingAlertChkBox.setChecked(isChecked ? false : true);
                }
            }
        }
    }
    /**
     * Confirmation for the disconnect alert. Cancel, back or a touch outside undoes the checkbox
     * change. OK applies it, and undoes it if the host refuses.
     */
    public void makeShureAlertSwitch(final boolean isChecked) {
       AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.CONFIRM_DLG_TITLE);
        builder.setMessage(getString(R.string.DEVICE_DISCONN_ALARM_HINT));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mDevAlertChkBox.setChecked(isChecked ? false : true);
        }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if(!mListener.onDeviceAlertSwitch(isChecked)) {
                mDevAlertChkBox.setChecked(isChecked ? false : true);
            }
        }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            mDevAlertChkBox.setChecked(isChecked ? false : true);
        }
        });
        // show returns immediately, so the checkbox keeps its new state while the dialog is open,
        // and the outcome is settled only in the button or cancel callbacks.
        builder.show();
    }
}
