package com.mivevex.finder.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mivevex.finder.R;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

/**
 * Sends the user's message by mail, with the device details and the latest log appended.
 */
public class FeedBackActivity extends AppBaseActivity implements View.OnClickListener {
    private static final long MAX_EXPORT_LOG_SIZE = 1024 * 100;

    private EditText mFeedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.account_title_feedback);
        mFeedbackEdit = (EditText) findViewById(R.id.feedbackText);
        findViewById(R.id.feedbackSendButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String strMessage = mFeedbackEdit.getText().toString().trim();
        if (TextUtils.isEmpty(strMessage)) {
            Utils.toastShow(this, R.string.account_feedback_empty);
            return;
        }
        StringBuilder strBody = new StringBuilder(strMessage);
        strBody.append(TrackLog.LINE_SPLITTER).append(TrackLog.LINE_SPLITTER);
        Utils.getDeviceInfo(this, strBody);
        strBody.append(TrackLog.LINE_SPLITTER);
        TrackLog.getExportLogInfo(MAX_EXPORT_LOG_SIZE, strBody);

        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.account_feedback_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.account_feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, strBody.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.account_feedback_send)));
    }
}
