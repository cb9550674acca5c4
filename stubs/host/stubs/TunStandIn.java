// Stand-in for the device's tun interface, which Robolectric doesn't have: a shadow of VpnService,
// registered for every run in robolectric.properties. Builder.establish() hands out one end of a
// connected pair of loopback UDP sockets, which keep each packet whole as a tun does; the other end
// is the tun's far side, where write() puts a packet as if a local program sent it and read() takes
// what the app wrote. protect() has nothing to bypass here. As on a device, the tun ends when the
// service that established it is destroyed: the app's end is shut down, so a reader sees the end
// of the stream.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class TunStandIn extends ShadowVpnService {
    /** The app's ends: their descriptors must outlive the app's use, so none is let go. */
    private static final List<DatagramChannel> appEnds = new ArrayList<>();
    private static DatagramChannel far;
    private static FileDescriptor appEnd;

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Override
    protected void onDestroy() {
        end();
        super.onDestroy();
    }

    /** Puts a packet into the tun, towards the app. */
    public static void write(byte[] packet) throws IOException {
        far.write(ByteBuffer.wrap(packet));
    }

    /** Takes the next packet that the app wrote to the tun, waiting 5 s at most. */
    public static byte[] read() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        far.socket().setSoTimeout(5000);
        far.socket().receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    static synchronized void end() {
        if (far == null) return;
        try {
            Method shutdown = Class.forName("sun.nio.ch.Net").getDeclaredMethod("shutdown", FileDescriptor.class, int.class);
            shutdown.setAccessible(true);
            if (appEnd.valid()) shutdown.invoke(null, appEnd, 2); // SHUT_RDWR, unless the app closed its end
            far.close();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        far = null;
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        private VpnService.Builder builder;

        // Robolectric's java.net lacks Android's InetAddress.parseNumericAddress, which the
        // String forms call.
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            // Android accepts only numeric addresses here and throws on others; getByName would
            // also resolve a host name.
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return builder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            synchronized (TunStandIn.class) {
                end();
                InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
                DatagramChannel app = DatagramChannel.open().bind(loopback);
                far = DatagramChannel.open().bind(loopback);
                app.connect(far.getLocalAddress());
                far.connect(app.getLocalAddress());
                appEnds.add(app);
                appEnd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(app);
                return new ParcelFileDescriptor(appEnd);
            }
        }
    }
}
