/*
 * Exercises the login screen, which is the launcher entry. Bad input is refused on the device with
 * a toast, before the core sees any login. Good credentials open MainActivity, keep a pcid in the
 * config preferences and, with the switch on, save the name and password. The tests also cover a
 * refused password, a core that demands a newer app, and the home page link and back button.
 */
package com.example.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CoreStandIn;

public class LoginTest extends Device {
    /**
     * Reads the preferences file the app writes to, and returns null for a key that was never
     * stored.
     */
    private String saved(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void launcherIsLoginWithVersionAndTip() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent must name the login activity.
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(login.class.getName(), main.getComponent().getClassName());
        login screen = start(login.class, main);
        assertEquals("v1.5", ((TextView) screen.findViewById(R.id.text_version)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Tips).getVisibility());
    }

    @Test
    public void goodCredentialsOpenHostListStorePcidAndSaveThem() throws Exception {
        login screen = loginScreen(ACCOUNT, PASSWORD);
        ((Switch) screen.findViewById(R.id.s_v)).setChecked(true);
        screen.findViewById(R.id.btnLogin).performClick();
        // The progress dialog is checked right after the click, before any looper run, so it
        // appears at once.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        MainActivity main = (MainActivity) next(screen);
        waitFor(() -> !progress.isShowing());
        assertTrue(login.logined);
        String pcid = saved(ACCOUNT + "pcid");
        // The id sent to the core is the stored pcid followed by |1.6.
        assertEquals(pcid + "|1.6", App.getMyPCID());
        assertEquals(ACCOUNT, saved("uname"));
        assertEquals(PASSWORD, saved("pwd"));
        assertFalse(main.isFinishing());
        // the next login sends the stored pcid and restores the saved credentials
        login again = start(login.class, null);
        assertEquals(ACCOUNT, ((EditText) again.findViewById(R.id.et_name)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((Switch) again.findViewById(R.id.s_v)).isChecked());
        // switching off forgets them at once
        ((Switch) again.findViewById(R.id.s_v)).setChecked(false);
        assertEquals("", saved("uname"));
        assertEquals("", saved("pwd"));
        again.findViewById(R.id.btnLogin).performClick();
        next(again);
        // The second login sends the same pcid, so a pcid is created once per account and then
        // reused.
        assertEquals(pcid + "|1.6", App.getMyPCID());
        assertEquals("", saved("uname"));
    }

    @Test
    public void refusedInputsGiveTheirToasts() {
        // Each row holds a name, a password and the expected toast; the third name has ten digits,
        // one fewer than ACCOUNT, and the fourth has no dot after the @.
        String[][] cases = {{"", "x", "请输入手机号或邮箱"}, {ACCOUNT, "", "请输入密码"},
                {"1380013800", "x", "手机号码或邮箱地址格式错误"}, {"user@mail", "x", "手机号码或邮箱地址格式错误"}};
        for (String[] c : cases) {
            login screen = loginScreen(c[0], c[1]);
            screen.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
        }
        // No case may reach the core, so its log holds no login command.
        assertFalse(App.getInfo().contains("login"));
    }

    @Test
    public void wrongPasswordGivesItsToast() throws Exception {
        login screen = loginScreen(ACCOUNT, "abc124");
        screen.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("账号码或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.logined);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // A code that resMessage does not know falls back to its prefix plus the number, so -99
        // gives 未知错误:-99.
        assertEquals("未知错误:-99", screen.resMessage(-99));
    }

    @Test
    public void oldCoreOpensTheUpdateDialog() throws Exception {
        // Setting the lowest accepted version to 1.10 makes the app treat itself as too old, so
        // login stops at the update dialog.
        CoreStandIn.set("lowest", "1.10");
        login screen = loginScreen(ACCOUNT, PASSWORD);
        screen.findViewById(R.id.btnLogin).performClick();
        // The progress dialog is also an AlertDialog, so only the update view id tells the two
        // dialogs apart.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前软件版本过低，请更新！", ((TextView) dialog.findViewById(R.id.update)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.vendor.example/pc/downloads/android_down.html",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(login.logined);
    }

    @Test
    public void homePageLinkAndBackClosingEveryScreen() throws Exception {
        login screen = start(login.class, null);
        screen.findViewById(R.id.homepage).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example", browser.getDataString());
        // The log screen is opened after the login screen, to show that back on the login screen
        // finishes it too.
        getlog log = start(getlog.class, null);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(log.isFinishing());
    }
}
