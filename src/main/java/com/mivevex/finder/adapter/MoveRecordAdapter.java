/*
 * Feeds a ListView with one text row per string in a list of moving-record times. The list can be
 * swapped at any time through updateView, which redraws. Each row shows its string as is, so any
 * formatting has to happen before the list arrives.
 */
package com.mivevex.finder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivevex.finder.R;

import java.util.List;

/**
 * One row per moving record: its time text.
 */
public class MoveRecordAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String> mRecordList;

    public MoveRecordAdapter(Context context, List<String> recordList) {
        mInflater = LayoutInflater.from(context);
        mRecordList = recordList;
    }

    public void updateView(List<String> recordList) {
        // The list is kept by reference, not copied, so later changes the caller makes to it show
        // up on the next redraw.
        mRecordList = recordList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view draws no rows.
        return mRecordList == null ? 0 : mRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_move_record, parent, false);
        }
        TextView timeText = (TextView) convertView.findViewById(R.id.moveRecordTime);
        timeText.setText(mRecordList.get(position));
        return convertView;
    }
}
