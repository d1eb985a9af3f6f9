/*
 * Stand-in for the device's VPN, which Robolectric, the app's host here, does not provide.
 * Robolectric shadows that replace the framework's VpnService pieces DnsVpnService uses:
 * - Service: VpnService, keeping Robolectric's own shadow and accepting protect(DatagramSocket).
 * - Builder: VpnService.Builder; every call is recorded in `calls`, and establish() opens a
 *   connected pair of Unix-domain sockets. The app gets one end as the tunnel's descriptor; the
 *   other end, `peer`, stays here, so a run writes raw IPv4 packets into the tunnel and reads back
 *   what the app writes.
 * - Tunnel: ParcelFileDescriptor, answering getFileDescriptor() with the socket of a tunnel and
 *   closing that socket on close().
 * Give all three to Robolectric with @Config(shadows = {...}).
 */
package standin;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

public final class StubVpn {
    /** The Builder calls of the last tunnel, such as "addRoute 10.111.222.2/32". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** This side of the last tunnel. */
    public static volatile SocketChannel peer;
    static final Map<ParcelFileDescriptor, SocketChannel> tunnels = new ConcurrentHashMap<>();

    /** Writes one packet into the tunnel, as the device does with an app's traffic. */
    public static void send(byte[] packet) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(packet);
        while (b.hasRemaining()) peer.write(b);
    }

    /**
     * Reads the next IPv4 packet that the app wrote into the tunnel; null once the tunnel is
     * closed, or when the app writes nothing for the given time.
     */
    public static byte[] receive(long millis) throws IOException, InterruptedException {
        long[] waits = {millis / 5}; // counted in 5 ms sleeps: the sandbox's clock may stand still
        ByteBuffer head = ByteBuffer.allocate(4);
        if (!readFully(head, waits)) return null;
        ByteBuffer packet = ByteBuffer.allocate(((head.get(2) & 0xff) << 8) | (head.get(3) & 0xff));
        packet.put(head.array());
        return readFully(packet, waits) ? packet.array() : null;
    }

    private static boolean readFully(ByteBuffer b, long[] waits) throws IOException, InterruptedException {
        while (b.hasRemaining()) {
            int n = peer.read(b);
            if (n < 0 || n == 0 && waits[0]-- <= 0) return false;
            if (n == 0) Thread.sleep(5);
        }
        return true;
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject VpnService.Builder real;

        private VpnService.Builder record(String call) {
            calls.add(call);
            return real;
        }

        @Implementation
        protected VpnService.Builder setSession(String session) {
            calls.clear();
            return record("setSession " + session);
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return record("addAddress " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return record("addRoute " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return record("addDnsServer " + address);
        }

        @Implementation
        protected VpnService.Builder setBlocking(boolean blocking) {
            return record("setBlocking " + blocking);
        }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) {
            return record("setMtu " + mtu);
        }

        @Implementation
        protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
            return record("setConfigureIntent " + (intent != null));
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return record("addDisallowedApplication " + packageName);
        }

        @Implementation
        protected VpnService.Builder setMetered(boolean metered) {
            return record("setMetered " + metered);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            Path dir = Files.createTempDirectory("tun");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun"));
            SocketChannel app;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                app = SocketChannel.open(address);
                peer = server.accept();
            }
            peer.configureBlocking(false);
            Files.delete(address.getPath());
            Files.delete(dir);
            File placeholder = File.createTempFile("tun", null);
            placeholder.deleteOnExit();
            ParcelFileDescriptor tunnel = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
            tunnels.put(tunnel, app);
            calls.add("establish");
            return tunnel;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Tunnel extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor real;

        @Override
        @Implementation
        protected FileDescriptor getFileDescriptor() {
            SocketChannel socket = tunnels.get(real);
            if (socket == null) return super.getFileDescriptor();
            try {
                Field fd = socket.getClass().getDeclaredField("fd");
                fd.setAccessible(true);
                return (FileDescriptor) fd.get(socket);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            SocketChannel socket = tunnels.remove(real);
            if (socket != null) {
                // shutdown wakes the app's reader, which is blocked in read(2) on this socket
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            }
            super.close();
        }
    }
}
