/*
 * Lists the alert tone names from a fixed table of string resources and marks the row whose index
 * equals the tone index stored in PrefsManager. A tap saves that row's index as the new tone and
 * redraws the list, so the mark moves to the tapped row. The stored preference is the only
 * selection state; the adapter keeps none of its own.
 */
package com.mivevex.finder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.prefs.PrefsManager;

/**
 * The ten alert tones; the chosen one is marked, and a tap on a row chooses it.
 */
public class SoundListAdapter extends BaseAdapter {

    /**
     * A row's position in this table is the tone index that is saved and compared, so reordering
     * the entries changes which tone a stored index means.
     */
    private static final int[] SOUND_NAME_IDS = {
            R.string.app_sound_name0, R.string.app_sound_name1, R.string.app_sound_name2,
            R.string.app_sound_name3, R.string.app_sound_name4, R.string.app_sound_name5,
            R.string.app_sound_name6, R.string.app_sound_name7, R.string.app_sound_name8,
            R.string.app_sound_name9};

    private Context mContext;
    private PrefsManager mPrefsManager;

    public SoundListAdapter(Context context, PrefsManager prefsManager) {
        mContext = context;
        mPrefsManager = prefsManager;
    }

    @Override
    public int getCount() {
        return SOUND_NAME_IDS.length;
    }

    @Override
    public Object getItem(int position) {
        return mContext.getString(SOUND_NAME_IDS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sound, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.soundName);
        RadioButton markView = (RadioButton) convertView.findViewById(R.id.soundSelected);
        nameView.setText(SOUND_NAME_IDS[position]);
        markView.setChecked(position == mPrefsManager.getAlertToneIndex());
        // The listener is set again on each bind, so a recycled row always saves the position it
        // now shows, not the one it was inflated for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrefsManager.saveAlertToneIndex(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
