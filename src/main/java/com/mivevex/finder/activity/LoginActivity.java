package com.mivevex.finder.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.LoginCommand;
import com.mivevex.finder.network.RegisterCommand;
import com.mivevex.finder.network.SendPassowdCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.TrackLocationMgr;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

/**
 * Launcher screen: sign in, register or ask for a forgotten password. A user who is still signed
 * in goes straight on to MainActivity.
 */
public class LoginActivity extends AppBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "LoginActivity";

    private PrefsManager mPrefsManager;
    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private CheckBox mRememberCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefsManager = PrefsManager.singleInstance(this);

        // Receiver restarts the service only once the installed version has been launched.
        String strVersion = Utils.getPacketVersion(this);
        getSharedPreferences("count", MODE_PRIVATE).edit()
                .putString("lastVersion", strVersion == null ? "1.0" : strVersion).apply();

        if (mPrefsManager.validUserLog()) {
            TrackLog.i(LOG_TAG, "User already login, go to main screen");
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        setTitle(R.string.account_title_login);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
        mEmailEdit = (EditText) findViewById(R.id.loginEmail);
        mPasswordEdit = (EditText) findViewById(R.id.loginPassword);
        mRememberCheck = (CheckBox) findViewById(R.id.loginRememberPassword);
        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.loginRegisterButton).setOnClickListener(this);
        findViewById(R.id.loginForgetPasswordButton).setOnClickListener(this);

        mEmailEdit.setText(mPrefsManager.getEmail());
        // A forced log-off clears the saved-password choice, so the password is asked again.
        mRememberCheck.setChecked(mPrefsManager.getSavePasswordChecked());
        if (mPrefsManager.getSavePasswordChecked()) {
            mPasswordEdit.setText(mPrefsManager.getPassword());
        }
    }

    @Override
    public void onClick(View v) {
        final String strEmail = mEmailEdit.getText().toString().trim();
        final String strPassword = mPasswordEdit.getText().toString();
        int id = v.getId();
        if (TextUtils.isEmpty(strEmail) || (id != R.id.loginForgetPasswordButton && TextUtils.isEmpty(strPassword))) {
            Utils.toastShow(this, R.string.account_empty_fields);
        } else if (!Utils.isValidEmailAddress(strEmail)) {
            Utils.toastShow(this, R.string.account_invalid_email);
        } else if (id == R.id.loginButton) {
            login(strEmail, strPassword);
        } else if (id == R.id.loginRegisterButton) {
            register(strEmail, strPassword);
        } else if (id == R.id.loginForgetPasswordButton) {
            sendPassword(strEmail);
        }
    }

    private void login(final String strEmail, String strPassword) {
        // Command reads the password from prefs for the auth value.
        mPrefsManager.savePassword(strPassword);
        mPrefsManager.setSavePasswordChecked(mRememberCheck.isChecked());
        final LoginCommand command = new LoginCommand(getApplicationContext(), strEmail,
                Utils.getPacketVersion(this), mPrefsManager.getPushUserChannID(),
                TrackLocationMgr.shareMgr(getApplicationContext()).getLastLocation());
        execCommand(this, command, new Runnable() {
            public void run() {
                if (command.success()) {
                    mPrefsManager.saveEmail(strEmail);
                    mPrefsManager.loginUser(command.getUid());
                    TrackLog.i(LOG_TAG, "login success, uid:" + command.getUid());
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else if (command.isPasswordError()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_wrong_password);
                } else if (command.unregisteredEmail()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_unknown_account);
                } else if (command.inActiveAccount()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_not_active);
                } else if (command.isVersionToLow()) {
                    Utils.toastShow(LoginActivity.this, R.string.version_to_low);
                } else {
                    showCommonError(LoginActivity.this, command);
                }
            }
        });
    }

    private void register(String strEmail, String strPassword) {
        final RegisterCommand command = new RegisterCommand(getApplicationContext(), strEmail,
                strPassword, String.valueOf(TrackRApplication.CUSTOMER_ID), Utils.getPacketVersion(this));
        execCommand(this, command, new Runnable() {
            public void run() {
                if (command.success()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_register_success);
                } else if (command.isRegisterNeedActiveEmail()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_register_need_active);
                } else if (command.isRegisterUserExist()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_exists);
                } else {
                    showCommonError(LoginActivity.this, command);
                }
            }
        });
    }

    private void sendPassword(String strEmail) {
        final SendPassowdCommand command = new SendPassowdCommand(getApplicationContext(), strEmail);
        execCommand(this, command, new Runnable() {
            public void run() {
                if (command.success()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_password_sent);
                } else if (command.accountNotExist()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_unknown_account);
                } else if (command.sendEmailFailed()) {
                    Utils.toastShow(LoginActivity.this, R.string.account_send_mail_failed);
                } else {
                    showCommonError(LoginActivity.this, command);
                }
            }
        });
    }

    static void showCommonError(Activity activity, Command command) {
        Utils.toastShow(activity, command.isNetworkError() ? R.string.account_network_error : R.string.unknow_error);
    }

    /**
     * Runs the command on its own thread behind a wait dialog, then onDone on the UI thread.
     */
    static void execCommand(final Activity activity, final Command command, final Runnable onDone) {
        final ProgressDialog httpReqDlg = new ProgressDialog(activity);
        httpReqDlg.setTitle(activity.getString(R.string.wait_a_moment));
        httpReqDlg.setMessage(activity.getString(R.string.Http_Requestiong));
        httpReqDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        httpReqDlg.setCancelable(false);
        httpReqDlg.show();
        new Thread() {
            public void run() {
                command.execTask();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (httpReqDlg.isShowing()) {
                            httpReqDlg.dismiss();
                        }
                        onDone.run();
                    }
                });
            }
        }.start();
    }
}
