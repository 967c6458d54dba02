package com.mivevex.finder.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

/**
 * 所有界面的基类：带返回键的ActionBar，并向AppBackgroundRecord登记前后台状态
 */
public class AppBaseActivity extends AppCompatActivity {

    protected ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppBackgroundRecord.shareInstance(getApplicationContext()).pushForeground(this);
    }

    @Override
    protected void onStop() {
        AppBackgroundRecord.shareInstance(getApplicationContext()).popForeground(this);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppBackgroundRecord.shareInstance(getApplicationContext()).OnUserInteraction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
