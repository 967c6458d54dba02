/*
 * Settings page for a lock device that forwards taps on three rows, and user changes of the
 * auto-lock checkbox, to the host activity. The host must implement OnFragmentInteractionListener
 * to receive them. The listener is picked up in onAttach and dropped in onDetach. onCreateView
 * asks it for the auto-lock status to hide the row or preset the checkbox. Without a listener, the
 * checkbox keeps its layout default and taps do nothing.
 */
package com.mivevex.finder.fragment;

import android.content.Context;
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

public class LockSecondFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private OnFragmentInteractionListener mListener;
    public String     mDeviceAddress;
    private CheckBox mAutoLockChkBox;
    private CheckBox mPhoneAlertChkBox;
    private CheckBox mDeviceAlertChkBox;
    public LockSecondFragment() {
        // Required empty public constructor
    }

    public static LockSecondFragment newInstance() {
        LockSecondFragment fragment = new LockSecondFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_2, container, false);
        PrefsManager.singleInstance(getContext());
        mAutoLockChkBox = (CheckBox)view.findViewById(R.id.lock_auto_checkbox) ;
        RelativeLayout autoRly = (RelativeLayout)view.findViewById(R.id.lock_auto_rly);
        if ( mListener != null)
        {
            // status 2: auto lock not available, 1: on
            if ( mListener.getAutoLockStatus() == TrackR.AUTO_LOCK_NOT_SUPPORT)
                autoRly.setVisibility(View.GONE);
            else
                mAutoLockChkBox.setChecked(mListener.getAutoLockStatus() == TrackR.AUTO_LOCK_ENABLE);
        }

        // Attached after the preset above, so setting the initial state does not call back into
        // the host.
        mAutoLockChkBox.setOnCheckedChangeListener(this);


        view.findViewById(R.id.separation_alm_rly).setOnClickListener(this);
        view.findViewById(R.id.lock_modify_pwd).setOnClickListener(this);
        view.findViewById(R.id.lockMoreDetails).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, and every forwarding
        // method then does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null)
        {
            switch (view.getId())
            {
                case R.id.separation_alm_rly:
                    mListener.onSeparationAlarm(view);
                    break;
                case R.id.lock_modify_pwd:
                    mListener.onModifyConnPwd(view);
                    break;
                case R.id.lockMoreDetails:
                    mListener.onDetailsButtonClick(view);
                    break;
            }
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // only react to user taps, not programmatic changes
        if (buttonView.isPressed())
        {
            if (mListener != null)
            {
                switch (buttonView.getId()) {
                    case R.id.lock_auto_checkbox:
                        // When the host returns false, the checkbox is set back to its previous
                        // state.
                        boolean bValid = mListener.onAutoLockSwitch(isChecked);
                        if ( !bValid )
                        {
                            mAutoLockChkBox.setChecked(!isChecked);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Implemented by the host activity; its methods are called only while the fragment is
     * attached.
     */
    public interface OnFragmentInteractionListener
    {
        void onDetailsButtonClick(View view);

        void onModifyConnPwd(View view);

        boolean onSeparationAlarm(View view);

        boolean onAutoLockSwitch(boolean newValue );

        /**
         * Compared against TrackR.AUTO_LOCK_NOT_SUPPORT and TrackR.AUTO_LOCK_ENABLE when the view
         * is built.
         */
        int  getAutoLockStatus();
    }
}
