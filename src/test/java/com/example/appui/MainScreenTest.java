/*
 * Checks MainActivity after a real login through Device. It covers the host list order, the notice
 * and update tip, per-host details and mappings, and hosts found offline on a tap or a refresh. It
 * also covers the switch between list and code panels, the log screen, and the ways of leaving:
 * back or the home key while idle, and back while connected.
 */
package com.example.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.App;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CoreStandIn;

public class MainScreenTest extends Device {
    @Test
    public void hostListPutsCodesFirstAndShowsNoticeAndUpdateTip() throws Exception {
        MainActivity main = logIn();
        // The code host 办公室主机 comes first, ahead of the hosts known by number.
        assertEquals(Arrays.asList("办公室主机", "家里的NAS", "测试机", "组网主机", "客户机"), hosts(main));
        // After login the latest dialog is the notice, which shows the core's notice text.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器将于周日凌晨2点维护", ((TextView) notice.findViewById(R.id.noice)).getText().toString());
        // The update tip shows because the core's newest version is above the app's own.
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateTip).getVisibility());
        main.findViewById(R.id.updateBtn).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.download-site.example/pc/downloads/android_down.html", download.getDataString());
    }

    @Test
    public void noNoticeAndNoNewerVersionShowNothing() throws Exception {
        CoreStandIn.set("notice", "");
        // 1.5 equals the version that the login screen shows, so no update tip appears.
        CoreStandIn.set("newest", "1.5");
        MainActivity main = logIn();
        // With an empty notice no dialog opens, so the latest dialog is still the login's progress
        // dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals(View.GONE, main.findViewById(R.id.updateTip).getVisibility());
    }

    @Test
    public void tappingHostsShowsTheirDetailsAndMappings() throws Exception {
        MainActivity main = logIn();
        tap(main, "办公室主机");
        assertEquals("办公室主机", text(main, R.id.text_pcname));
        assertEquals("192.168.1.10", text(main, R.id.text_IP));
        assertEquals("映射服务已启动", text(main, R.id.text_state));
        ListView mappings = main.findViewById(R.id.mapping_listView);
        // The office host has two mappings; row 1 shows its name with local port 8080 and remote
        // port 80.
        assertEquals(2, mappings.getAdapter().getCount());
        View row = mappings.getAdapter().getView(1, null, mappings);
        assertEquals("网站", ((TextView) row.findViewById(R.id.mapping_name)).getText().toString());
        assertEquals("8080", ((TextView) row.findViewById(R.id.local_port)).getText().toString());
        assertEquals("80", ((TextView) row.findViewById(R.id.remote_port)).getText().toString());
        // Each pair is a host and the state text it shows, one for each kind of host in the list.
        String[][] states = {{"测试机", "服务未开启"}, {"客户机", "客户模式端连接中..."}, {"组网主机", "组网服务已启动"}};
        for (String[] state : states) {
            tap(main, state[0]);
            assertEquals(state[1], text(main, R.id.text_state));
        }
        // The mapping list now holds one entry for the last host tapped, 组网主机, rather than the
        // office host's two, so each tap reloads it.
        assertEquals(1, mappings.getAdapter().getCount());
    }

    @Test
    public void hostGoneOfflineIsRemovedOnTapAndOnRefresh() throws Exception {
        MainActivity main = logIn();
        CoreStandIn.setOnline("1002", false);
        // That comment has a reason: the app still lists the host, so only the tap can find out
        // that it is gone.
        App.dyncpcList(); // the news has not reached the app yet
        tap(main, "测试机");
        assertEquals("主机[测试机]已离线", ShadowToast.getTextOfLatestToast());
        assertFalse(hosts(main).contains("测试机"));
        assertEquals("[未指定]", text(main, R.id.text_pcname));

        tap(main, "家里的NAS");
        View refresh = main.findViewById(R.id.btnRefresh);
        refresh.performClick();
        // Splitting on the command gives three pieces, which means the log holds pcInfo 1001 twice
        // at this point.
        assertEquals(3, App.getInfo().split("pcInfo 1001").length);
        // The refresh button stays locked until its request ends, and the wait that follows
        // expects it to unlock again.
        assertFalse(refresh.isEnabled());
        waitFor(refresh::isEnabled);
        CoreStandIn.setOnline("1001", false);
        // A refresh of a host that has gone offline removes it and unlocks the button at once,
        // without any wait.
        refresh.performClick();
        assertEquals("主机[家里的NAS]已离线", ShadowToast.getTextOfLatestToast());
        assertFalse(hosts(main).contains("家里的NAS"));
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void modeButtonsSwitchPanelsAndCodeModeRestoresTheSavedCode() throws Exception {
        MainActivity main = logIn();
        // The saved value joins the code and the password; the code screen splits it into the
        // first eight characters, 20240601, and the remaining 8888.
        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(ACCOUNT + "code", "202406018888").apply();
        main.findViewById(R.id.btn_code).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_code).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.activity_list).getVisibility());
        assertEquals("20240601", text(main, R.id.con_code));
        assertEquals("8888", text(main, R.id.con_pwd));
        main.findViewById(R.id.btn_list).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.activity_code).getVisibility());
    }

    @Test
    public void logButtonShowsTheCoreLogAndOkClosesIt() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.btnlog).performClick();
        getlog log = (getlog) next(main);
        String shown = text(log, R.id.cmdInfo);
        assertTrue(shown.contains("login 13800138000"));
        // The log screen shows exactly what App.getInfo returns.
        assertEquals(App.getInfo(), shown);
        log.findViewById(R.id.btn_ok_zc).performClick();
        assertTrue(log.isFinishing());
    }

    @Test
    public void backOrHomeWhileIdleLogsOutAndCloses() throws Exception {
        MainActivity main = logIn();
        // Back while idle finishes the screen at once, with no confirmation, and the last logged
        // command is logOut.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(App.getInfo().endsWith("logOut\n"));

        MainActivity again = logIn();
        // The same intent is sent twice; the second putExtra replaces the reason, so recentapps
        // leaves the screen open and homekey closes it.
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        RuntimeEnvironment.getApplication().sendBroadcast(home.putExtra("reason", "recentapps"));
        // A condition that is already true still runs the looper and serve once, so the first
        // broadcast is delivered before the check.
        waitFor(() -> true);
        assertFalse(again.isFinishing());
        RuntimeEnvironment.getApplication().sendBroadcast(home.putExtra("reason", "homekey"));
        waitFor(again::isFinishing);
        assertTrue(App.getInfo().endsWith("logOut\n"));
    }

    @Test
    public void backWhileConnectedAsksThenDisconnectsAndLogsOut() throws Exception {
        CoreStandIn.setPaid(true);
        MainActivity main = logIn();
        connect(main, "家里的NAS");
        // Because the link is up, back asks first instead of finishing the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出登录吗？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmation the service, the mapping and the login all end.
        waitFor(main::isFinishing);
        assertNull(service(MyService.class));
        assertFalse(App.csMapping(true));
        assertTrue(App.getInfo().endsWith("logOut\n"));
    }
}
