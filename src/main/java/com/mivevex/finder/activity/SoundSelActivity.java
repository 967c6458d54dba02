/*
 * Shows a sound-selection list built by SoundListAdapter from the preferences, but only for a user
 * with a valid login. Without one, the activity closes at once and never sets a layout.
 */
package com.mivevex.finder.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.mivevex.finder.R;
import com.mivevex.finder.adapter.SoundListAdapter;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;

public class SoundSelActivity extends AppBaseActivity {
	 
	private String LOG_TAG = "SoundSelActivity";
	private ListView mListView;
	SoundListAdapter mListViewAdapter;
	private PrefsManager mPrefsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackLog.i(LOG_TAG, "App Sound select start.");
		
		// if not login in
		mPrefsManager = PrefsManager.singleInstance(this);
		if ( !mPrefsManager.validUserLog() )
		{
			TrackLog.e(LOG_TAG, "User not login in, now quit.");
			// finish does not return from onCreate; the else branch is what keeps the layout from
			// being built.
			this.finish();
		}
		else
		{
			setContentView(R.layout.active_sound_sel);
			mListView = (ListView) findViewById(R.id.soundListView);
			mListViewAdapter = new SoundListAdapter(this, mPrefsManager);
			mListView.setAdapter( mListViewAdapter );	
			setTitle( getResources().getString(R.string.app_sound_activity));
		}
		
		
	}
	

}
