/*
 * Drives the user settings screen: it shows the alert tone, alert time, safe-zone state and sleep
 * mode with its start and end times, opens the related activities, and handles logout.
 * onCreateView first gets the PrefsManager and then runs initWidget, initWidgetState,
 * initWidgetListener and initDataSource in that order, because each step uses the fields or prefs
 * set up by the one before. onResume refreshes the tone, alert time and safe-zone labels each time
 * the screen comes back from an activity. The sleep time labels are only reloaded when the time
 * picker returns RESULT_OK. Logout goes through a confirmation dialog, which clears the stored
 * user, broadcasts ACTION_USER_LOGOUT and replaces the host activity with the login screen.
 */
package com.mivevex.finder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.activity.AlartTimeActivity;
import com.mivevex.finder.activity.ChangePasswordActivity;
import com.mivevex.finder.activity.FeedBackActivity;
import com.mivevex.finder.activity.HelpActivity;
import com.mivevex.finder.activity.LoginActivity;
import com.mivevex.finder.activity.SafeZonewifiActivity;
import com.mivevex.finder.activity.SoundSelActivity;
import com.mivevex.finder.activity.StartAndEndTimerPickerActivity;
import com.mivevex.finder.common.TrackRInitialize;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class UserProfileFragment extends Fragment implements TrackRInitialize, View.OnClickListener,DialogInterface.OnClickListener ,CompoundButton.OnCheckedChangeListener  {
    private static final String LOG_TAG = "UserProfileActivity";

    private RelativeLayout rluser_safezone,rluser_noticetimer,rluser_tipback,rluser_help,mSleepModeSetting,rAlert_tone,mChangePasswordItem;
    private TextView tvAlertToneName;
    private Button mButtonLogout;
    private PrefsManager mPrefsManager;
    private TextView tvtime;
    /**
     * Ids passed to showPromptDialog to pick which dialog it builds; the logout button reaches
     * MAKE_SURE_LOGOUT through confireNotice.
     */
    private static final int PROMPT_NOT_INSTALL_PLAY_ID = 3;
    private static final int MAKE_SURE_LOGOUT = 4;
    /**
     * Request code for the sleep time picker, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_FOR_TIME = 1;
    private TextView mSleepStartTime;
    private TextView mSleepEndTime;
    private CheckBox mSleepModeSwitch;
    /**
     * Shows on or off text for the safe-zone setting and is refreshed in onResume.
     */
    private TextView wifeSafeZonSW;

    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();


        return fragment;
    }

    public UserProfileFragment() {
        // Required empty public constructor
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
        View v = inflater.inflate(R.layout.userdata, container, false);

        // This has to come before initWidget, which reads the sleep mode from mPrefsManager to set
        // the sleep row's visibility.
        mPrefsManager = PrefsManager.singleInstance(getContext());
        initWidget(v);

        initWidgetState();
        initWidgetListener();
        initDataSource();

        TrackLog.i(LOG_TAG, "onCreate complete");
        return v;
    }
    /**
     * Extra key under which the current alert time is handed to AlartTimeActivity.
     */
    public final String AlartTime = "AlartTime";
    @Override
    public void onResume() {
        super.onResume();
        // Because onResume runs again after each launched activity returns, a tone or alert time
        // picked there shows up here without any result callback.
        int nIndex = mPrefsManager.getAlertToneIndex();
        String strAlertTone = localSoundNameFromPosition(nIndex);
        tvAlertToneName.setText(strAlertTone);
        // The stored alert time is joined with a seconds suffix string, e.g. 10 plus the suffix
        // resource.
        tvtime.setText(mPrefsManager.getAlertTime()+getResources().getString(R.string.alarttime_second));
        if(mPrefsManager.getSafeZoneEnable()){
            wifeSafeZonSW.setText(getString(R.string.on));
        }else
            wifeSafeZonSW.setText(getString(R.string.off));
    }
    /**
     * Maps tone indexes 0 to 9 to their name strings; any other index, negative ones included,
     * falls back to the name for index 0.
     */
    public String localSoundNameFromPosition(int nPosition){
        String strToneName = null;
        switch (nPosition){
            case 0:
                strToneName=getString(R.string.app_sound_name0);
                break;
            case 1:
                strToneName=getString(R.string.app_sound_name1);
                break;
            case 2:
                strToneName=getString(R.string.app_sound_name2);
                break;
            case 3:
                strToneName=getString(R.string.app_sound_name3);
                break;
            case 4:
                strToneName=getString(R.string.app_sound_name4);
                break;
            case 5:
                strToneName=getString(R.string.app_sound_name5);
                break;
            case 6:
                strToneName=getString(R.string.app_sound_name6);
                break;
            case 7:
                strToneName=getString(R.string.app_sound_name7);
                break;
            case 8:
                strToneName=getString(R.string.app_sound_name8);
                break;
            case 9:
                strToneName=getString(R.string.app_sound_name9);
                break;
            default:
                strToneName=getString(R.string.app_sound_name0);
                break;
        }
        return strToneName;
    }

    @Override
    public void initDataSource() {

    }

    @Override
    public void initWidget() throws PackageManager.NameNotFoundException {

    }

    /**
     * This overload does the real view lookup, while the interface's no-argument initWidget is
     * empty.
     */
    public void initWidget(View v) {

        rAlert_tone = (RelativeLayout) v.findViewById(R.id.rluser_alert_tone);
        tvAlertToneName = (TextView) v.findViewById(R.id.textview_alert_tone_name);
        tvtime = (TextView) v.findViewById(R.id.tvtime);
        wifeSafeZonSW = (TextView) v.findViewById(R.id.wifiSafeSW);
        rluser_noticetimer = (RelativeLayout) v.findViewById(R.id.rluser_notice);
        rluser_tipback = (RelativeLayout) v.findViewById(R.id.rluser_backtip);
        rluser_safezone = (RelativeLayout) v.findViewById(R.id.rluser_safezone);
        rluser_help = (RelativeLayout) v.findViewById(R.id.rluser_helep);
        mButtonLogout = (Button) v.findViewById(R.id.mbtnuserexit);
        mSleepModeSwitch = (CheckBox) v.findViewById(R.id.sleepModeSwitch);
        mSleepStartTime = (TextView) v.findViewById(R.id.startTimeText);
        mSleepEndTime = (TextView) v.findViewById(R.id.endTimeText);
        mChangePasswordItem = (RelativeLayout) v.findViewById(R.id.changePassItem);
        mSleepModeSetting = (RelativeLayout) v.findViewById(R.id.sleepModeLayout);
        // The sleep time row is shown only while sleep mode is stored as on; onCheckedChanged
        // keeps it in step after that.
        boolean bSleepMode = mPrefsManager.getSleepMode();
        if(bSleepMode) {
            mSleepModeSetting.setVisibility(View.VISIBLE);
        } else {
            mSleepModeSetting.setVisibility(View.GONE);
        }
    }

    @Override
    public void initWidgetState() {
        // The switch is set before initWidgetListener attaches its listener, so restoring the
        // stored state does not re-save it or show the toast.
        mSleepModeSwitch.setChecked(mPrefsManager.getSleepMode());
        updateSleepModeTime();

    }

    @SuppressLint("DefaultLocale")
    private void updateSleepModeTime() {
        // Both values are treated as milliseconds since midnight: 84,600,000 gives
        // 84,600,000/3,600,000 = 23 hours and (84,600,000/1000)/60 = 1410, 1410 % 60 = 30 minutes,
        // shown as "23:30". The int cast is applied before the division.
        long startTime = mPrefsManager.getSleepTime(true);
        long endTime = mPrefsManager.getSleepTime(false);
        int startHour = (int)startTime/(3600*1000);
        int startMinute = (int)(startTime /1000)/60 % 60;
        int endHour = (int)endTime/(3600*1000);
        int endMinute = (int)(endTime /1000)/60 % 60;
        mSleepStartTime.setText(String.format("%02d:%02d", startHour, startMinute));
        mSleepEndTime.setText(String.format("%02d:%02d", endHour, endMinute));

    }

    @Override
    public void initWidgetListener() {
        rAlert_tone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),SoundSelActivity.class);
                startActivity(intent);
            }
        });
        rluser_noticetimer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),AlartTimeActivity.class);
                intent.putExtra(AlartTime,mPrefsManager.getAlertTime());
                startActivity(intent);
            }
        });
        rluser_help.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),HelpActivity.class);
                startActivity(intent);
            }
        });
        rluser_safezone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),SafeZonewifiActivity.class);
                startActivity(intent);
            }
        });
        mButtonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confireNotice();

            }
        });
        rluser_tipback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),FeedBackActivity.class);
                startActivity(intent);
            }
        });
        // The sleep switch, the change password row and the sleep time row go through this
        // fragment's own onCheckedChanged and onClick, while the other rows use the inline
        // listeners above.
        mSleepModeSwitch.setOnCheckedChangeListener(this);
        mChangePasswordItem.setOnClickListener(this);
        mSleepModeSetting.setOnClickListener(this);

    }

    private void confireNotice() {
        showPromptDialog(MAKE_SURE_LOGOUT);
    }

    @Override
    public void addWidgetListener() {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        switch (id) {
            case R.id.sleepModeSwitch:
                // The new state is saved at once on every toggle, user or programmatic, before the
                // row's visibility is updated.
                mPrefsManager.saveSleepMode(isChecked);
                if(isChecked) {
                    Utils.toastShowLong(getContext(), getString(R.string.sleep_time_hint));
                    mSleepModeSetting.setVisibility(View.VISIBLE);
                } else {
                    mSleepModeSetting.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fragment has no key callback of its own, so this runs only if the host forwards key events;
     * it returns true for every key, and on back it finishes the host activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TrackLog.i(LOG_TAG, "UserProfile Activity receive Phone back key, now quit to main list");
            getActivity().finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.sleepModeLayout:
                // The picker's result comes back to onActivityResult under REQUEST_CODE_FOR_TIME.
                startActivityForResult(new Intent(getContext(),StartAndEndTimerPickerActivity.class),REQUEST_CODE_FOR_TIME);
                break;
            case R.id.changePassItem:
                showChangePasswordActivity();
                break;
            default:
                break;
        }
    }

    private void showChangePasswordActivity() {
        Intent i = new Intent(getContext(), ChangePasswordActivity.class);
        startActivity(i);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        TrackLog.i(LOG_TAG, "onDestroy complete");
    }

    /**
     * Ids other than the two constants show no dialog.
     */
    protected void showPromptDialog(int id) {
        if (id == PROMPT_NOT_INSTALL_PLAY_ID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.check_update_fail);
            builder.setMessage(getString(R.string.check_update_fail_desc));
            // The fragment is the button listener here, and its DialogInterface onClick is empty,
            // so OK only dismisses.
            builder.setNegativeButton(R.string.ok, this);
            builder.show();
        } else if (id == MAKE_SURE_LOGOUT) {

            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            dlg.setTitle(getResources().getString(R.string.sihnout_tip_title));
            dlg.setMessage(getResources().getString(R.string.sihnout_tip));
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The stored user is cleared first, then the broadcast goes out, then the
                    // login screen starts, and the host is finished so that back does not return
                    // to this screen.
                    mPrefsManager.logoutUser();
                    getContext().sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));

                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                    TrackLog.v(LOG_TAG, "User click logout command, now stop services and login again");
                }
            });
            // A null listener makes cancel only dismiss the dialog.
            dlg.setNegativeButton(R.string.cancel, null);
            dlg.show();

        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_TIME:
                // A cancelled picker leaves the shown times unchanged; only RESULT_OK reloads them
                // from prefs.
                if (resultCode == Activity.RESULT_OK) {
                    updateSleepModeTime();
                }
                break;
            default:break;
        }
    }
}
