/*
 * Stand-in for the filtering upstream DNS servers (DnsVpnService.filterDnsServers), which are
 * public addresses that no run or test may call. A small UDP DNS server on this machine: it
 * listens on port 53 of the loopback address in the "paknazar.upstreamDns" setting (the pom sets
 * it), parses each query and answers with the query's ID and question from stubs/dns-table.txt:
 * a blocked name gets 0.0.0.0, a listed name its address, any other name NXDOMAIN. start() points
 * filterDnsServers at it.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fenvotro.paknazar.DnsVpnService;

public final class StubDnsServer implements Runnable {
    private static StubDnsServer running;

    /** How many queries have reached this server. */
    public final AtomicInteger queries = new AtomicInteger();
    private final Map<String, byte[]> table = new HashMap<>();
    private final DatagramSocket socket;

    private StubDnsServer(String address) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/dns-table.txt"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 2 || parts[0].startsWith("#")) continue;
            String answer = parts[1].equals("blocked") ? "0.0.0.0" : parts[1];
            table.put(parts[0].toLowerCase(Locale.ROOT), InetAddress.getByName(answer).getAddress());
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 53));
    }

    /** Starts the server once per run and points DnsVpnService.filterDnsServers at it. */
    public static synchronized StubDnsServer start() throws IOException {
        String address = System.getProperty("paknazar.upstreamDns", "127.0.53.53");
        if (running == null) {
            running = new StubDnsServer(address);
            Thread thread = new Thread(running, "stub-dns");
            thread.setDaemon(true);
            thread.start();
        }
        Arrays.fill(DnsVpnService.filterDnsServers, address);
        return running;
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                queries.incrementAndGet();
                byte[] reply = answer(Arrays.copyOf(buf, packet.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Builds the response to one query, or null for a query too short or malformed to answer. */
    private byte[] answer(byte[] query) {
        if (query.length < 12) return null;
        StringBuilder name = new StringBuilder();
        int off = 12;
        while (off < query.length && query[off] != 0) {
            int len = query[off] & 0xff;
            if ((len & 0xc0) != 0 || off + 1 + len > query.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, off + 1, len, StandardCharsets.US_ASCII));
            off += 1 + len;
        }
        int questionEnd = off + 5; // the zero byte, QTYPE and QCLASS
        if (questionEnd > query.length) return null;
        boolean typeA = query[off + 1] == 0 && query[off + 2] == 1;
        byte[] address = table.get(name.toString().toLowerCase(Locale.ROOT));
        boolean withAnswer = address != null && typeA;

        byte[] reply = Arrays.copyOf(query, questionEnd + (withAnswer ? 16 : 0));
        reply[2] = (byte) (0x80 | (query[2] & 0x79)); // QR, opcode and RD kept
        reply[3] = (byte) (address == null ? 0x83 : 0x80); // RA, NXDOMAIN or NOERROR
        reply[4] = 0; reply[5] = 1;
        reply[6] = 0; reply[7] = (byte) (withAnswer ? 1 : 0);
        for (int i = 8; i < 12; i++) reply[i] = 0;
        if (withAnswer) {
            byte[] record = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4};
            System.arraycopy(record, 0, reply, questionEnd, record.length);
            System.arraycopy(address, 0, reply, questionEnd + 12, 4);
        }
        return reply;
    }
}
