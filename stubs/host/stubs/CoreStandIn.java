// Stand-in for the native core behind app.App (a gomobile library) and for the server it talks to:
// both are the product's own and can't be had here. A Robolectric shadow of app.App, registered for
// every run in robolectric.properties, it answers the natives that the app calls from the calls it
// was given and from core.txt. A link's far end, the peer, is a UDP socket on the loopback address.
// Tests and tries put hosts on and off line, make the account paid and drive the peer through the
// public static members.
package stubs;

import app.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(App.class)
public class CoreStandIn {
    static final byte[] FIRST_CONNECT = {69, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0};
    static final byte[] DISCONNECT = {69, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

    static final class Host {
        String id, name, address, password, mappings;
        boolean online;

        boolean served() {
            String[] m = mappings.split(";", -1);
            return mappings.length() >= 5 && !(m[0].isEmpty() && m[3].isEmpty());
        }
    }

    private static final Map<String, String> data = new HashMap<>();
    private static final Map<String, Host> hosts = new LinkedHashMap<>();
    private static final Queue<String> events = new ConcurrentLinkedQueue<>();
    private static final StringBuffer log = new StringBuffer();
    private static final Random random = new Random();
    private static boolean paid;
    private static String session, pcid;
    private static int links;
    /** The live link, and the last link's peer, which outlives it to take the disconnect packet. */
    private static volatile Peer link, peer;

    static {
        reset();
    }

    /** Back to core.txt: no session, no link, the account unpaid; the host calls it between runs. */
    public static synchronized void reset() {
        closeLink();
        if (peer != null) peer.socket.close();
        peer = null;
        session = pcid = null;
        paid = false;
        links = 0;
        data.clear();
        hosts.clear();
        events.clear();
        log.setLength(0);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CoreStandIn.class.getResourceAsStream("/core.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq), value = line.substring(eq + 1);
                if (key.equals("host")) {
                    String[] f = value.split("\\|", -1);
                    Host h = new Host();
                    h.id = f[0];
                    h.name = f[1];
                    h.address = f[2];
                    h.password = f[3];
                    h.mappings = f[4];
                    h.online = f[5].equals("on");
                    hosts.put(h.id, h);
                } else {
                    data.put(key, value);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets a value of core.txt (version, lowest, newest, notice, ad) for this run. */
    public static synchronized void set(String key, String value) {
        data.put(key, value);
    }

    /** Only a test's own call makes the account paid. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    /** Puts a host on or off line, as the server then tells the core. */
    public static synchronized void setOnline(String id, boolean online) {
        Host h = hosts.get(id);
        h.online = online;
        events.add(online ? "+|" + id + "|" + h.name : "-|" + id);
        if (!online && link != null && link.host == h) closeLink();
    }

    /** The last link's far end, or null. */
    public static Peer peer() {
        return peer;
    }

    private static void log(String line) {
        log.append(line).append('\n');
    }

    private static Host online(String id) {
        Host h = hosts.get(id);
        return h != null && h.online ? h : null;
    }

    private static void closeLink() {
        if (link != null) link.live = false;
        link = null;
    }

    static boolean below(String version, String other) {
        String[] a = version.split("\\."), b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    static byte[] xor(byte[] bytes, byte[] key) {
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= key[i % key.length];
        return bytes;
    }

    @Implementation
    protected static void _init() {
        log("init " + data.get("version"));
    }

    @Implementation
    protected static synchronized long login(String username, String pwd, String key, String connMod) {
        long result;
        if (!username.equals(data.get("account")) || !pwd.equals(data.get("password"))) {
            result = -1;
        } else if (below(data.get("version"), data.get("lowest"))) {
            result = -7;
        } else {
            session = username;
            pcid = key.isEmpty() ? UUID.randomUUID().toString().substring(0, 8) : key;
            result = 0;
        }
        log("login " + username + " from " + connMod + " -> " + result);
        return result;
    }

    @Implementation
    protected static synchronized String getMyPCID() {
        return session == null ? "" : pcid + "|" + data.get("newest");
    }

    @Implementation
    protected static String getVersion() {
        return data.get("version");
    }

    @Implementation
    protected static synchronized String pClist() {
        StringBuilder list = new StringBuilder();
        if (session != null)
            for (Host h : hosts.values())
                if (h.online) list.append(h.id).append('|').append(h.name).append('|');
        log("pClist -> " + list);
        return list.toString();
    }

    @Implementation
    protected static synchronized String pcInfo(String pcID) {
        Host h = session == null ? null : online(pcID);
        String info = h == null ? "csout" : h.id + "|" + h.address + "|" + h.name + "|" + h.mappings;
        log("pcInfo " + pcID + " -> " + info);
        return info;
    }

    @Implementation
    protected static synchronized long penetrate(String key, String pwd, boolean keyType) {
        Host h = session == null ? null : online(key);
        long result;
        if (h == null) {
            result = -1;
        } else if (!h.served()) {
            result = -2;
        } else if (!h.password.isEmpty() && !h.password.equals(pwd)) {
            result = -11;
        } else if (!paid) {
            result = -13;
        } else {
            closeLink();
            if (peer != null) peer.socket.close();
            link = peer = new Peer(h);
            result = 1;
        }
        log("penetrate " + key + " -> " + result);
        return result;
    }

    @Implementation
    protected static boolean csMapping(boolean ws) {
        return link != null;
    }

    @Implementation
    protected static synchronized void closeHole() {
        log("closeHole");
        closeLink();
    }

    @Implementation
    protected static synchronized void logOut() {
        log("logOut");
        session = null;
        closeLink();
    }

    @Implementation
    protected static String dyncpcList() {
        String event = events.poll();
        if (event == null) return "";
        log("event " + event);
        return event;
    }

    @Implementation
    protected static String getVpnClientIP() {
        Peer p = link;
        return p == null ? "" : p.clientIP;
    }

    @Implementation
    protected static String getVpnServerIP() {
        Peer p = link;
        return p == null ? "" : p.serverIP;
    }

    @Implementation
    protected static String getHoleAddr() {
        Peer p = link;
        return p == null ? "" : p.socket.getLocalAddress().getHostAddress() + ":" + p.socket.getLocalPort();
    }

    @Implementation
    protected static long getLoclPort() {
        Peer p = link;
        return p == null ? 0 : p.localPort;
    }

    @Implementation
    protected static byte[] getXorKey() {
        Peer p = link;
        return p == null ? new byte[0] : p.key.clone();
    }

    @Implementation
    protected static String getNotice() {
        return data.get("notice");
    }

    @Implementation
    protected static String getAdUrl() {
        String ad = data.get("ad");
        if (ad.isEmpty()) return "";
        String[] parts = ad.split(";", 2);
        URL image = CoreStandIn.class.getResource("/" + parts[0]);
        try {
            return (image == null ? parts[0] : new File(image.toURI()).getPath()) + ";" + parts[1];
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String getInfo() {
        return log.toString();
    }

    @Implementation
    protected static void setLanIP(String lanIP) {
        log("setLanIP " + lanIP);
    }

    /**
     * The server's end of a link: it learns the app's address from the first-connect packet,
     * answers with a heartbeat each second while the link lives, keeps the packets the app sends,
     * and ends the link and closes on the disconnect packet. Every packet is xor'ed with the key.
     */
    public static final class Peer extends Thread {
        final Host host;
        final DatagramSocket socket;
        final byte[] key = new byte[8];
        final int localPort;
        final String serverIP, clientIP;
        volatile boolean live = true, heartbeats = true;
        volatile SocketAddress app;
        /** "first connect" and "disconnect", as they come. */
        public final BlockingQueue<String> controls = new LinkedBlockingQueue<>();
        /** The other packets from the app, restored. */
        public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        Peer(Host host) {
            this.host = host;
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                socket.setSoTimeout(200);
                try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                    localPort = free.getLocalPort();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            random.nextBytes(key);
            String[] mapping = host.mappings.split(";", -1);
            serverIP = mapping[1];
            boolean network = mapping[2].equals("all") && mapping[3].equals("all");
            clientIP = network ? serverIP.substring(0, serverIP.lastIndexOf('.') + 1) + (2 + links++ % 250) : "";
            start();
        }

        @Override
        public void run() {
            long beat = 0;
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(packet);
                    byte[] bytes = xor(Arrays.copyOf(packet.getData(), packet.getLength()), key);
                    byte[] tag = Arrays.copyOf(bytes, FIRST_CONNECT.length);
                    if (Arrays.equals(tag, FIRST_CONNECT)) {
                        app = packet.getSocketAddress();
                        controls.add("first connect");
                        log("peer: first connect from " + app);
                    } else if (Arrays.equals(tag, DISCONNECT)) {
                        controls.add("disconnect");
                        log("peer: disconnect");
                        synchronized (CoreStandIn.class) {
                            if (link == this) closeLink();
                        }
                        socket.close();
                    } else {
                        received.add(bytes);
                    }
                } catch (SocketTimeoutException e) {
                    // no packet: time for a heartbeat, maybe
                } catch (IOException e) {
                    break;
                }
                if (live && heartbeats && app != null && System.currentTimeMillis() - beat >= 1000) {
                    beat = System.currentTimeMillis();
                    send(new byte[3]);
                }
            }
        }

        /** Sends a packet to the app, xor'ed with the key. */
        public void send(byte[] bytes) {
            try {
                byte[] out = xor(bytes.clone(), key);
                socket.send(new DatagramPacket(out, out.length, app));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Sends the marker by which the server ends the link. */
        public void sendDisconnectMarker() {
            heartbeats = false;
            send(new byte[]{1, 1, 1});
        }

        /** Stops the heartbeats, as a server gone quiet. */
        public void silence() {
            heartbeats = false;
        }
    }
}
