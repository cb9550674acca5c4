/*
 * Drives connecting from the host screen through the Device helpers, against the hosts and account
 * that CoreStandIn sets up. Refused or failed connects must show a toast and start no MyService.
 * Connects by list or by code must start MyService with looping sound and a notification, show the
 * ad dialog and lock the other mode. Disconnecting, the core dropping the link and a host going
 * offline must each stop the service and reset the button. Several checks read the core's command
 * log through App.getInfo.
 */
package com.example.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import app.App;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubs.CoreStandIn;

public class ConnectTest extends Device {
    /**
     * Clears old toasts first so that one from an earlier step cannot end the wait, which also
     * ends once the ad dialog shows its image; the toast is then checked.
     */
    private void click(MainActivity main, String expectedToast) throws InterruptedException {
        ShadowToast.reset();
        main.findViewById(R.id.btn_connection).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.adimg) != null);
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fields are filled after the mode button is clicked, because entering code mode restores
     * a saved code and password into them, as MainScreenTest shows.
     */
    private void codeMode(MainActivity main, String code, String password) {
        main.findViewById(R.id.btn_code).performClick();
        ((EditText) main.findViewById(R.id.con_code)).setText(code);
        ((EditText) main.findViewById(R.id.con_pwd)).setText(password);
    }

    @Test
    public void refusedConnectsGiveTheirToasts() throws Exception {
        MainActivity main = logIn();
        // Nothing is selected yet, so the first refusal is the missing host.
        click(main, "未指定主机");
        tap(main, "测试机");
        click(main, "该主机未开启服务");
        // The code has seven digits, one fewer than the codes that other tests connect with.
        codeMode(main, "2024060", "8888");
        click(main, "识别码输入错误");
        // No refusal reaches the core or Android: no service is started and no penetrate command
        // is logged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(App.getInfo().contains("penetrate"));
    }

    @Test
    public void connectByListShowsAdNotificationToastSoundThenTheLink() throws Exception {
        // Without a paid account the connect stops at the recharge dialog, as
        // failedConnectsGiveTheirToasts shows.
        CoreStandIn.setPaid(true);
        MainActivity main = logIn();
        tap(main, "家里的NAS");
        main.findViewById(R.id.btn_connection).performClick();
        // The list is checked right after the click, before any looper run, so it is locked at
        // once.
        assertFalse(MainActivity.listView.isEnabled());
        // waitFor runs serve, which is what actually starts the MyService that the app asked for.
        waitFor(() -> service(MyService.class) != null);
        // 1001 is this host's id in the core, the same id that other tests take offline to remove
        // this host.
        assertTrue(App.getInfo().contains("penetrate 1001 -> 1"));
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已连接到主机[家里的NAS]", notification().extras.getString(Notification.EXTRA_TEXT));
        MyService service = (MyService) service(MyService.class);
        assertTrue(service.mediaPlayer.isLooping() && service.mediaPlayer.isPlaying());

        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = ad.findViewById(R.id.adimg);
        // The ad image loads later, and the check waits for it; the wait ends only on a
        // banner-shaped drawable at least twice as wide as it is tall.
        waitFor(() -> {
            Drawable d = image.getDrawable();
            return d != null && d.getIntrinsicWidth() > 2 * d.getIntrinsicHeight();
        });
        image.performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.vendor.example/ad.html", link.getDataString());

        // The button turns to 断开 only once the polling loop sees the link, so this waits rather
        // than asserts.
        waitFor(() -> text(main, R.id.btn_connection).equals("断开"));
        assertEquals("已连接", text(main, R.id.pclist_con_state));
        // mappingrun holds the id of the connected host, and it stays empty after failures.
        assertEquals("1001", MainActivity.mappingrun);
        assertFalse(main.findViewById(R.id.btn_code).isEnabled());
    }

    @Test
    public void connectByCodeSavesCodeAndPassword() throws Exception {
        CoreStandIn.setPaid(true);
        MainActivity main = logIn();
        // The code 20240601 is the id of the first host in the list.
        codeMode(main, "20240601", "8888");
        main.findViewById(R.id.btn_connection).performClick();
        waitFor(() -> text(main, R.id.btn_connection).equals("断开"));
        assertEquals("当前连接为映射模式", text(main, R.id.code_con_state));
        // The saved value is the code followed directly by the password, 20240601 plus 8888.
        assertEquals("202406018888", main.getIni(ACCOUNT + "code"));
        assertEquals("已连接到主机[20240601]", notification().extras.getString(Notification.EXTRA_TEXT));
        // Connected by code, the list mode button is locked, just as the code button is locked
        // after a list connect.
        assertFalse(main.findViewById(R.id.btn_list).isEnabled());
    }

    @Test
    public void failedConnectsGiveTheirToasts() throws Exception {
        MainActivity main = logIn();
        tap(main, "家里的NAS");
        main.findViewById(R.id.btn_connection).performClick();
        // The account is not paid here, so the connect ends in the dialog whose positive button
        // reads 充值.
        waitFor(() -> "充值".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        // Each pair is a button id kept as a string, plus the path segment its link must carry:
        // positive gives recharge and negative gives sign.
        String[][] buttons = {{"" + AlertDialog.BUTTON_POSITIVE, "recharge"}, {"" + AlertDialog.BUTTON_NEGATIVE, "sign"}};
        for (String[] button : buttons) {
            signIn.getButton(Integer.parseInt(button[0])).performClick();
            // Idling runs the work that the click posted, so the started activity has been
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://www.service.example/pc/" + button[1] + "/index.html",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        }
        // After the dialog the list is unlocked again.
        assertTrue(MainActivity.listView.isEnabled());

        CoreStandIn.setOnline("1001", false);
        App.dyncpcList(); // the news has not reached the app yet
        // The app finds out that the host is offline only when it tries to connect, and then drops
        // the host and clears the selection.
        click(main, "主机[家里的NAS]已离线");
        waitFor(() -> !hosts(main).contains("家里的NAS"));
        assertEquals("[未指定]", text(main, R.id.text_pcname));

        // With a wrong password the core refuses with its own reason, and the toast shows it after
        // the failure prefix.
        codeMode(main, "20240601", "1234");
        click(main, "连接失败：连接密码错误");
        // An unknown code with an empty password gets the offline-code toast rather than a
        // password error.
        codeMode(main, "20249999", "");
        click(main, "识别码不在线或未启动服务");
        assertEquals("", MainActivity.mappingrun);
    }

    @Test
    public void onAnOlderAndroidAFailedConnectAfterAMappingStopsCleanly() throws Exception {
        // Sets the reported Android release to 7.1.2 for this test only.
        ShadowBuild.setVersionRelease("7.1.2");
        CoreStandIn.setPaid(true);
        MainActivity main = logIn();
        connect(main, "家里的NAS");
        assertEquals("已连接到主机[家里的NAS]", notification().extras.getString(Notification.EXTRA_TEXT));
        disconnect(main);
        // Disconnecting must end MyService and remove notification 1000 before the code mode is
        // tried.
        waitFor(() -> service(MyService.class) == null);
        assertNull(notification());
        codeMode(main, "20240601", "1234");
        click(main, "连接失败：连接密码错误");
        // Leaving after the failed connect must finish the screen and must not start MyService
        // again.
        main.onBackPressed();
        waitFor(() -> main.isFinishing() && service(MyService.class) == null);
    }

    @Test
    public void disconnectAsksThenClosesTheHoleAndResets() throws Exception {
        CoreStandIn.setPaid(true);
        MainActivity main = logIn();
        connect(main, "家里的NAS");
        // The service object is kept so that its media player can still be checked after the
        // service is destroyed.
        MyService service = (MyService) service(MyService.class);
        main.findViewById(R.id.btn_connection).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the button while connected asks for confirmation first, and the link stays up
        // until the positive button is clicked.
        assertEquals("确定要断开当前连接吗？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service(MyService.class) == null);
        // csMapping(true) is false after the disconnect, as it is after logging out in
        // MainScreenTest.
        assertFalse(App.csMapping(true));
        assertEquals("端口映射已断开", ShadowToast.getTextOfLatestToast());
        // Stopping the service releases its player and sets the field to null.
        assertNull(service.mediaPlayer);
        assertNull(notification());
        assertEquals("连接", text(main, R.id.btn_connection));
        assertEquals("未连接", text(main, R.id.pclist_con_state));
        assertEquals("", MainActivity.mappingrun);

        connect(main, "家里的NAS");
        // Here no button or dialog is used: the link ends from the core's side, and the app must
        // still reset its button and unlock the list.
        App.closeHole(); // the core drops the link
        waitFor(() -> text(main, R.id.btn_connection).equals("连接"));
        assertNull(service(MyService.class));
        assertTrue(MainActivity.listView.isEnabled());
    }

    @Test
    public void hostsComingAndGoingChangeTheListAndStopTheirLink() throws Exception {
        CoreStandIn.setPaid(true);
        MainActivity main = logIn();
        CoreStandIn.setOnline("1005", true);
        waitFor(() -> hosts(main).contains("备用机"));
        // The new host goes at index 5, after the five hosts the core lists at login.
        assertEquals("备用机", hosts(main).get(5));
        // The selection follows its host when a host before it leaves or comes first.
        tap(main, "测试机");
        // Taking away the first host, the code host 20240601, moves the selected 测试机 from index 2
        // to 1; if the selection had not moved with it, the next step would not clear it.
        CoreStandIn.setOnline("20240601", false);
        waitFor(() -> !hosts(main).contains("办公室主机"));
        CoreStandIn.setOnline("1002", false);
        // 1002 is 测试机 itself, so the selection clears and its offline toast appears.
        waitFor(() -> text(main, R.id.text_pcname).equals("[未指定]"));
        assertTrue(ShadowToast.showedToast("主机[测试机]已离线"));
        tap(main, "家里的NAS");
        // The code host returns at the front and pushes 家里的NAS from index 0 back to 1; removing
        // 1001 must still clear the selection.
        CoreStandIn.setOnline("20240601", true);
        waitFor(() -> hosts(main).contains("办公室主机"));
        CoreStandIn.setOnline("1001", false);
        waitFor(() -> text(main, R.id.text_pcname).equals("[未指定]"));
        assertEquals(Arrays.asList("办公室主机", "组网主机", "客户机", "备用机"), hosts(main));

        // The last part checks that a connected host going offline stops MyService, gives its
        // toast and leaves the list.
        connect(main, "备用机");
        CoreStandIn.setOnline("1005", false);
        waitFor(() -> service(MyService.class) == null);
        assertTrue(ShadowToast.showedToast("主机[备用机]已离线"));
        assertFalse(hosts(main).contains("备用机"));
        waitFor(() -> text(main, R.id.btn_connection).equals("连接"));
    }
}
