package com.mivevex.finder.activity;

import android.os.Bundle;
import android.view.View;

import com.mivevex.finder.R;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.wheelview.WheelAdapter;
import com.mivevex.finder.util.wheelview.WheelView;

/**
 * Picks the start and end of the sleep hours. OK saves both as milliseconds of the day and
 * returns RESULT_OK; cancel or back returns RESULT_CANCELED.
 */
public class StartAndEndTimerPickerActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "StartAndEndTimerPickerActivity";

    private PrefsManager mPrefsManager;
    private WheelView mStartHour, mStartMinute, mEndHour, mEndMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_time_picker);
        setTitle(R.string.settings_sleep_title);
        mPrefsManager = PrefsManager.singleInstance(this);

        mStartHour = initWheel(R.id.sleepStartHourWheel, 24);
        mStartMinute = initWheel(R.id.sleepStartMinuteWheel, 60);
        mEndHour = initWheel(R.id.sleepEndHourWheel, 24);
        mEndMinute = initWheel(R.id.sleepEndMinuteWheel, 60);
        showTime(mPrefsManager.getSleepTime(true), mStartHour, mStartMinute);
        showTime(mPrefsManager.getSleepTime(false), mEndHour, mEndMinute);

        findViewById(R.id.sleepTimeOk).setOnClickListener(this);
        findViewById(R.id.sleepTimeCancel).setOnClickListener(this);
        TrackLog.i(LOG_TAG, "onCreate complete");
    }

    private WheelView initWheel(int id, final int count) {
        WheelView wheel = (WheelView) findViewById(id);
        wheel.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return count;
            }

            @Override
            public String getItem(int index) {
                return String.format("%02d", index);
            }

            @Override
            public int getMaximumLength() {
                return 2;
            }
        });
        return wheel;
    }

    private void showTime(long timeOfDay, WheelView hourWheel, WheelView minuteWheel) {
        long nMinutes = timeOfDay / (60 * 1000);
        hourWheel.setCurrentItem((int) (nMinutes / 60 % 24));
        minuteWheel.setCurrentItem((int) (nMinutes % 60));
    }

    private long getTime(WheelView hourWheel, WheelView minuteWheel) {
        return (hourWheel.getCurrentItem() * 60L + minuteWheel.getCurrentItem()) * 60 * 1000;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleepTimeOk:
                mPrefsManager.saveSleepTime(true, getTime(mStartHour, mStartMinute));
                mPrefsManager.saveSleepTime(false, getTime(mEndHour, mEndMinute));
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.sleepTimeCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }
}
