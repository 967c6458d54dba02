package com.mivevex.finder.activity;

import android.os.Bundle;

import com.mivevex.finder.R;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.wheelview.OnWheelChangedListener;
import com.mivevex.finder.util.wheelview.WheelAdapter;
import com.mivevex.finder.util.wheelview.WheelView;

/**
 * Picks how many seconds the alarm sounds; the choice is saved as soon as the wheel turns.
 */
public class AlartTimeActivity extends AppBaseActivity {

    private static final String LOG_TAG = "AlartTimeActivity";
    private static final int MIN_ALERT_TIME = 1;
    private static final int MAX_ALERT_TIME = 60;

    private PrefsManager mPrefsManager;
    private WheelView mTimeWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alart_time);
        setTitle(R.string.settings_alert_time_title);
        mPrefsManager = PrefsManager.singleInstance(this);

        int nSeconds = getIntent().getIntExtra("AlartTime", mPrefsManager.getAlertTime());
        mTimeWheel = (WheelView) findViewById(R.id.alertTimeWheel);
        mTimeWheel.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return MAX_ALERT_TIME - MIN_ALERT_TIME + 1;
            }

            @Override
            public String getItem(int index) {
                return String.valueOf(index + MIN_ALERT_TIME);
            }

            @Override
            public int getMaximumLength() {
                return 2;
            }
        });
        mTimeWheel.setCurrentItem(nSeconds - MIN_ALERT_TIME);
        mTimeWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mPrefsManager.saveAlertTime(newValue + MIN_ALERT_TIME);
            }
        });
        TrackLog.i(LOG_TAG, "onCreate complete, alert time " + nSeconds);
    }
}
