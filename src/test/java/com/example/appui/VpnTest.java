package com.example.appui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import app.App;

import com.example.appui.vpn.Global;
import com.example.appui.vpn.MyVpnService;
import com.example.appui.vpn.Stats;
import com.example.appui.vpn.VpnThread;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubs.CoreStandIn;
import stubs.TunStandIn;

public class VpnTest extends Device {
    /**
     * The tests write this packet into the tun and expect the peer to receive it unchanged; its 24
     * bytes are also the exact upload delta.
     */
    static final byte[] PACKET = {0x45, 0, 0, 24, 1, 2, 0, 0, 64, 17, 0, 0, 10, 26, 0, 2, 10, 26, 0, 1, 0, 53, 0, 53};

    /** Connects to the virtual-network host from the list; the run answers the VPN consent. */
    private void connectLan(MainActivity main, int answer) throws Exception {
        CoreStandIn.setPaid(true);
        connect(main, "组网主机");
        // A one-element array lets the lambda store the consent intent it finds, since a lambda
        // can only capture effectively final locals.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (consent[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        shadowOf(main).receiveResult(consent[0].intent, answer, null);
    }

    /** Connects to the virtual-network host from the list; the run gives the VPN consent. */
    private CoreStandIn.Peer connectLan(MainActivity main) throws Exception {
        connectLan(main, Activity.RESULT_OK);
        // The peer puts "first connect" first only once the app's first-connect packet has reached
        // it, which proves the app found the peer's address and key.
        waitFor(() -> service(MyVpnService.class) != null);
        CoreStandIn.Peer peer = CoreStandIn.peer();
        assertEquals("first connect", peer.controls.poll(5, SECONDS));
        return peer;
    }

    private void assertStopped(MainActivity main) throws Exception {
        waitFor(() -> service(MyVpnService.class) == null && text(main, R.id.btn_connection).equals("连接"));
        waitFor(() -> notification() == null);
        assertFalse(Global.RUNNING || Global.IS_CONNECTED);
        assertFalse(App.csMapping(true));
        assertNull(Global.mediaPlayer);
    }

    @Test
    public void virtualLanCarriesPacketsBothWaysThenDisconnects() throws Exception {
        MainActivity main = logIn();
        CoreStandIn.Peer peer = connectLan(main);
        assertEquals("已连接\r\n本地ip：10.26.0.2", text(main, R.id.pclist_con_state));
        assertTrue(Global.mediaPlayer.isLooping());
        // The counters are read first and only their growth is checked afterwards.
        long up = Stats.UPLOAD_BYTES.get(), down = Stats.DOWNLOAD_BYTES.get();

        TunStandIn.write(PACKET);
        assertArrayEquals(PACKET, peer.received.poll(5, SECONDS));
        // A heartbeat goes out at most once a second after first connect, so 1500 ms lets at least
        // one arrive before the reply.
        pass(1500); // the peer's heartbeats come meanwhile and stay out of the tun
        // 30 bytes: PACKET plus six zero bytes, so the reply differs in length from PACKET (24)
        // and from a heartbeat (3).
        byte[] reply = Arrays.copyOf(PACKET, 30);
        peer.send(reply);
        assertArrayEquals(reply, TunStandIn.read());
        assertEquals(up + PACKET.length, Stats.UPLOAD_BYTES.get());
        // A download growth of exactly 30 also shows that the heartbeats received at 79 are not
        // counted.
        assertEquals(down + reply.length, Stats.DOWNLOAD_BYTES.get());
        waitFor(() -> notification() != null && notification().extras.getString(Notification.EXTRA_TEXT).contains("本地ip：10.26.0.2"));

        disconnect(main);
        assertStopped(main);
        // The peer logs "disconnect" only for the packet tagged with the disconnect bytes, so the
        // app must tell the server as it goes down.
        assertEquals("disconnect", peer.controls.poll(5, SECONDS));
    }

    @Test
    public void peerMarkerAirplaneModeAndRevokeEachStopIt() throws Exception {
        MainActivity main = logIn();
        // The marker {1,1,1} comes with heartbeats already off; the app must end the link on the
        // marker.
        connectLan(main).sendDisconnectMarker();
        assertStopped(main);

        CoreStandIn.Peer peer = connectLan(main);
        Context app = RuntimeEnvironment.getApplication();
        // Turning airplane mode off must leave the link up; the 200 ms give the broadcast time to
        // be handled before the check.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        pass(200);
        assertTrue(Global.RUNNING);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertStopped(main);
        assertEquals("disconnect", peer.controls.poll(5, SECONDS));

        peer = connectLan(main); // the system revokes it through its binding
        // VpnService's binder handles LAST_CALL_TRANSACTION by calling onRevoke, which is how the
        // system takes the VPN away.
        IBinder system = service(MyVpnService.class).onBind(new Intent(VpnService.SERVICE_INTERFACE));
        system.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, IBinder.FLAG_ONEWAY);
        assertStopped(main);
        assertEquals("disconnect", peer.controls.poll(5, SECONDS));
    }

    @Test
    public void onAnOlderAndroidADisconnectAfterARefusedConsentStopsCleanly() throws Exception {
        ShadowBuild.setVersionRelease("7.1.2");
        MainActivity main = logIn();
        // With the consent refused, no service starts; the later disconnect must still leave
        // everything stopped.
        connectLan(main, Activity.RESULT_CANCELED);
        assertEquals("虚拟局域网已断开", ShadowToast.getTextOfLatestToast());
        disconnect(main);
        assertStopped(main);
    }

    @Test
    public void silentPeerTimesOut() throws Exception {
        MainActivity main = logIn();
        // Silence keeps the link live but sends no heartbeats, so only the app's own timeout can
        // stop it.
        connectLan(main).silence();
        assertStopped(main);
    }

    @Test
    public void packetsAreXoredWithTheKeyAndTheControlPacketNamesBothEnds() throws Exception {
        Global.XorKey = new byte[]{5, 6, 7};
        // The key repeats every three bytes: 0^5=5, 1^6=7, 2^7=5, and the fourth byte wraps to
        // 0^5=5.
        assertArrayEquals(new byte[]{5, 7, 5, 5}, VpnThread.xor(new byte[]{0, 1, 2, 0}));
        MainActivity main = logIn();
        connectLan(main);
        byte[] bytes = VpnThread.xor(VpnThread.byteConcat(false).getData());
        assertEquals(20, bytes.length);
        assertArrayEquals(new byte[]{69, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, Arrays.copyOf(bytes, 12));
        assertArrayEquals(InetAddress.getByName("10.26.0.2").getAddress(), Arrays.copyOfRange(bytes, 12, 16));
        assertArrayEquals(InetAddress.getByName("10.26.0.1").getAddress(), Arrays.copyOfRange(bytes, 16, 20));
        // The bracketed IPv6 host is split from its port, and the route becomes the .0 network of
        // the given 10.26.0.x addresses.
        main.runVpn("[::1]:5000", 4000, "10.26.0.1", "10.26.0.9");
        assertEquals("::1", Global.SERVER_IP);
        assertEquals(5000, Global.SERVER_PORT);
        assertEquals("10.26.0.0", Global.ROUTE);
        assertFalse(Global.IS_CONNECTED);
        disconnect(main);
        assertStopped(main);
    }
}
