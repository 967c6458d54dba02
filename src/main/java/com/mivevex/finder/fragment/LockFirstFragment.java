/*
 * Inflates two buttons and hands them to the hosting activity. Once the view exists it calls
 * onSeg1FragementInited, so the activity can fill in the public button fields. Each click passes
 * the clicked Button itself to onSeg1ButtonClick. The activity becomes the listener only when it
 * implements the interface; otherwise clicks are dropped.
 */
package com.mivevex.finder.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivevex.finder.R;

/**
 * Action page for a lock device: two buttons whose text and tag the hosting activity sets once
 * onSeg1FragementInited is called. Clicks are forwarded through OnFragmentInteractionListener.
 */
public class LockFirstFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;
    /**
     * Public so the activity can set their text and tag; null until onCreateView runs.
     */
    public Button mLockButton1;
    public Button mLockButton2;

    public LockFirstFragment() {
        // Required empty public constructor
    }

    public static LockFirstFragment newInstance() {
        LockFirstFragment fragment = new LockFirstFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_1, container, false);
        mLockButton1 = (Button) view.findViewById(R.id.lockButton1);
        mLockButton2 = (Button) view.findViewById(R.id.lockButton2);
        mLockButton1.setOnClickListener(this);
        mLockButton2.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired here, after onCreateView has assigned both buttons, so the activity never touches
        // a null field.
        if (mListener != null) {
            mListener.onSeg1FragementInited();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that a late click does not call into an activity that is gone.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onSeg1ButtonClick((Button) view);
        }
    }

    public interface OnFragmentInteractionListener {
        void onSeg1FragementInited();

        void onSeg1ButtonClick(Button button);
    }
}
