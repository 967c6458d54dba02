/*
 * Robolectric tests that drive the account screens by filling the email and password fields and
 * clicking buttons, against the ServerStandIn in the inherited server field. Steps that finish
 * later are awaited with waitFor on a toast, a finishing activity or a dialog, and ShadowToast is
 * reset after each expected toast so a later check cannot match an old one. openHome starts and
 * serves BluetoothLeService through ServiceHost before building MainActivity. It then interrupts
 * the keep-alive thread to end its wait and waits for that thread to finish, so the report has
 * been sent by the time a test checks.
 */
package com.mivevex.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mivevex.finder.activity.ChangePasswordActivity;
import com.mivevex.finder.activity.LoginActivity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.host.ServerStandIn;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.LoginCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.receiver.Receiver;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.KeepAliveWithSrv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-7: start, sign in, register, forgotten password, change password, sign out, keep-alive. */
public class AccountTest extends AppTestBase {
    /**
     * register always uses this address, so separate registrations differ only in password.
     */
    private static final String EMAIL = "ann@example.com";

    @Test
    public void startsAtSignInOrStraightHomeWhenSignedIn() throws Exception {
        // With no saved login, LoginActivity stays open and shows its sign-in button.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.loginButton));

        signIn(EMAIL, "secret1");
        // After signIn, a new LoginActivity finishes itself and starts MainActivity instead.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertNotNull(started(MainActivity.class));
        // The launch is recorded, so Receiver may now restart the service on a phone with BLE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A boot broadcast through Receiver is expected to make BluetoothLeService the next
        // started service.
        new Receiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void homeOpenedWithoutSignInCloses() {
        // The system destroys an activity that finishes in onCreate without starting it.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().destroy().get().isFinishing());
    }

    @Test
    public void signsInAndOpensHome() throws Exception {
        register("secret1", R.string.account_register_success);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, R.id.loginButton, EMAIL, "secret1");
        // Sign-in completes later; the login screen finishing marks its end.
        waitFor(() -> login.isFinishing());
        assertNotNull(started(MainActivity.class));
        PrefsManager prefs = PrefsManager.singleInstance(app);
        assertTrue(prefs.validUserLog());
        assertEquals(EMAIL, prefs.getEmail());
    }

    @Test
    public void signInRefusesWrongPasswordUnknownAccountAndEmptyFields() throws Exception {
        register("secret1", R.string.account_register_success);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each refusal must leave the screen open and store no login, as checked after all three.
        submit(login, R.id.loginButton, EMAIL, "wrong");
        expectToast(R.string.account_wrong_password);
        submit(login, R.id.loginButton, "bob@example.com", "secret1");
        expectToast(R.string.account_unknown_account);
        // An empty password counts as an empty field.
        submit(login, R.id.loginButton, EMAIL, "");
        expectToast(R.string.account_empty_fields);
        assertFalse(login.isFinishing());
        assertFalse(PrefsManager.singleInstance(app).validUserLog());
    }

    @Test
    public void registersOnceThenAccountExists() throws Exception {
        register("secret1", R.string.account_register_success);
        // A second registration of the same email is refused, even with another password.
        register("other", R.string.account_exists);
        // LoginCommand takes no password argument and authenticates with the one in prefs; success
        // shows the first password is the one kept.
        PrefsManager.singleInstance(app).savePassword("secret1");
        LoginCommand login = new LoginCommand(app, EMAIL, "1.0", "", null);
        login.execTask();
        assertTrue(login.success());
    }

    @Test
    public void forgottenPasswordIsSentForKnownAccountsOnly() throws Exception {
        register("secret1", R.string.account_register_success);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The forgotten-password button uses only the email field, so the password is left blank.
        submit(login, R.id.loginForgetPasswordButton, EMAIL, "");
        expectToast(R.string.account_password_sent);
        submit(login, R.id.loginForgetPasswordButton, "bob@example.com", "");
        expectToast(R.string.account_unknown_account);
    }

    @Test
    public void changesPasswordFromSettings() throws Exception {
        signIn(EMAIL, "secret1");
        Activity main = openSettings();
        main.findViewById(R.id.changePassItem).performClick();
        // The activity is built from the intent MainActivity started, so it receives whatever
        // extras the app passed.
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                started(ChangePasswordActivity.class)).setup().get();

        // Wrong old password, then a mismatched confirmation, then a valid change; only the last
        // is expected to finish the activity.
        changePassword(change, "wrong", "new1", "new1");
        expectToast(R.string.old_password_error);
        changePassword(change, "secret1", "new1", "new2");
        expectToast(R.string.the_two_passwords_do_not_match);
        changePassword(change, "secret1", "new1", "new1");
        expectToast(R.string.account_password_changed);
        assertTrue(change.isFinishing());

        // The server now takes the new password, which the app has kept.
        assertEquals("new1", PrefsManager.singleInstance(app).getPassword());
        LoginCommand login = new LoginCommand(app, EMAIL, "1.0", "", null);
        login.execTask();
        assertTrue(login.success());
    }

    @Test
    public void signsOutWithSettingsButton() throws Exception {
        signIn(EMAIL, "secret1");
        Activity main = openSettings();
        main.findViewById(R.id.mbtnuserexit).performClick();
        // clickOk confirms the sign-out dialog, found by its message text.
        clickOk(app.getString(R.string.sihnout_tip));
        assertFalse(PrefsManager.singleInstance(app).validUserLog());
        assertTrue(main.isFinishing());
        assertNotNull(started(LoginActivity.class));
    }

    @Test
    public void keepAliveStatus8ForcesLogOff() throws Exception {
        signIn(EMAIL, "secret1");
        // A server that no longer knows this login answers the keep-alive with status 8.
        server.stop();
        server = ServerStandIn.start();
        // Commands are pointed at the new server's URL so they reach it.
        Command.SERVER_API_URL = server.apiUrl();
        // openHome sends the keep-alive, and its status 8 answer brings up the repeat log-off
        // dialog.
        Activity main = openHome().get();
        clickOk(app.getString(R.string.warm_prompt_repeat_logoff));
        assertFalse(PrefsManager.singleInstance(app).validUserLog());
        assertTrue(main.isFinishing());
        assertNotNull(started(LoginActivity.class));
    }

    @Test
    public void keepAliveIsSentOncePer30MinutesAndStatus4AsksForUpdate() throws Exception {
        signIn(EMAIL, "secret1");
        // The server requires a higher version than the app reports, so the keep-alive answer is
        // status 4.
        server.requireVersion("2.0");
        ActivityController<MainActivity> main = openHome();
        // received counts requests by command name, so exactly one "alive" request has arrived.
        assertEquals(1, server.received("alive"));
        waitFor(() -> dialogShowing(app.getString(R.string.version_to_low)));

        // Back on the home screen within 30 minutes: no new report.
        main.pause().resume();
        // Resuming within the 30 minutes does not start another keep-alive thread.
        assertFalse(keepAliveRunning());
        assertEquals(1, server.received("alive"));
    }

    /**
     * expectedToast tells a new account apart from one that already exists.
     */
    private void register(String password, int expectedToast) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, R.id.loginRegisterButton, EMAIL, password);
        expectToast(expectedToast);
    }

    /**
     * Both fields are filled before the click, so the button acts on exactly these values.
     */
    private static void submit(Activity login, int buttonId, String email, String password) {
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(buttonId).performClick();
    }

    private static void changePassword(Activity change, String oldPwd, String newPwd, String confirm) {
        ((EditText) change.findViewById(R.id.accountOldPassword)).setText(oldPwd);
        ((EditText) change.findViewById(R.id.accountNewPassword)).setText(newPwd);
        ((EditText) change.findViewById(R.id.accountConfirmPassword)).setText(confirm);
        change.findViewById(R.id.accountChangePasswordButton).performClick();
    }

    /**
     * Waits until the latest toast shows this text, then resets so the next expectToast cannot
     * match it again.
     */
    private void expectToast(int stringId) throws Exception {
        String text = app.getString(stringId);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The home screen, with the service running that its map tab binds to, and its keep-alive sent. */
    private static ActivityController<MainActivity> openHome() throws Exception {
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), BluetoothLeService.class));
        ServiceHost.serveStartedServices();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Served again to handle the start or bind requests that MainActivity's setup adds.
        ServiceHost.serveStartedServices();
        endKeepAliveDelay();
        waitFor(() -> !keepAliveRunning());
        return main;
    }

    private static Activity openSettings() throws Exception {
        Activity main = openHome().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_nav)).setCurrentItem(2);
        waitFor(() -> main.findViewById(R.id.mbtnuserexit) != null);
        return main;
    }

    /** The keep-alive waits 10 s for a fix before it reports; an interrupt lets that time pass. */
    private static void endKeepAliveDelay() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The class-name prefix also matches nested and anonymous classes such as
            // KeepAliveWithSrv$1, so the keep-alive thread is caught whichever of them it is.
            if (t.getClass().getName().startsWith(KeepAliveWithSrv.class.getName())) {
                t.interrupt();
            }
        }
    }

    private static boolean keepAliveRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Uses the same prefix match, with an isAlive check because a listed thread may end
            // while the loop runs.
            if (t.getClass().getName().startsWith(KeepAliveWithSrv.class.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
