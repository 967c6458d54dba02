package com.mivevex.finder.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.mivevex.finder.R;
import com.mivevex.finder.network.ChangePasswordCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

/**
 * Changes the account password on the server, then keeps the new one in prefs for later commands.
 */
public class ChangePasswordActivity extends AppBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "ChangePasswordActivity";

    private PrefsManager mPrefsManager;
    private EditText mOldPwdEdit;
    private EditText mNewPwdEdit;
    private EditText mConfirmPwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.account_title_change_password);
        mPrefsManager = PrefsManager.singleInstance(this);
        mOldPwdEdit = (EditText) findViewById(R.id.accountOldPassword);
        mNewPwdEdit = (EditText) findViewById(R.id.accountNewPassword);
        mConfirmPwdEdit = (EditText) findViewById(R.id.accountConfirmPassword);
        findViewById(R.id.accountChangePasswordButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String strOldPwd = mOldPwdEdit.getText().toString();
        final String strNewPwd = mNewPwdEdit.getText().toString();
        String strConfirmPwd = mConfirmPwdEdit.getText().toString();

        if (TextUtils.isEmpty(strOldPwd) || TextUtils.isEmpty(strNewPwd) || TextUtils.isEmpty(strConfirmPwd)) {
            Utils.toastShow(this, R.string.account_empty_fields);
        } else if (!strOldPwd.equals(mPrefsManager.getPassword())) {
            Utils.toastShow(this, R.string.old_password_error);
        } else if (!strNewPwd.equals(strConfirmPwd)) {
            Utils.toastShow(this, R.string.the_two_passwords_do_not_match);
        } else {
            final ChangePasswordCommand command = new ChangePasswordCommand(getApplicationContext(), strNewPwd);
            LoginActivity.execCommand(this, command, new Runnable() {
                public void run() {
                    if (command.success()) {
                        mPrefsManager.savePassword(strNewPwd);
                        TrackLog.i(LOG_TAG, "account password changed");
                        Utils.toastShow(ChangePasswordActivity.this, R.string.account_password_changed);
                        finish();
                    } else if (command.isPasswordError()) {
                        Utils.toastShow(ChangePasswordActivity.this, R.string.account_wrong_password);
                    } else {
                        LoginActivity.showCommonError(ChangePasswordActivity.this, command);
                    }
                }
            });
        }
    }
}
