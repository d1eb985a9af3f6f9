/*
 * Tests DnsVpnService under Robolectric, with StubVpn standing in for the VPN tunnel and
 * StubDnsServer answering upstream. The helpers build raw IPv4/UDP packets that carry DNS
 * questions, and dnsOfReply checks the headers of each packet the service writes back before
 * returning its DNS part. One test runs a full start, resolve and stop cycle. Another drives
 * handlePacket with a recording executor to see which packets become DnsQueryTasks, and a third
 * runs a DnsQueryTask directly against a file. DnsVpnService.running is static state shared across
 * tests, so stop() resets it after each one.
 */
package net.fenvotro.paknazar;

import android.content.Intent;

import app.guard.support.DnsQueryTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.StubDnsServer;
import standin.StubVpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubVpn.Service.class, StubVpn.Builder.class, StubVpn.Tunnel.class})
public class DnsFilterTest {
    // The client and tunnel-DNS addresses sit at fixed offsets in every built packet, and
    // dnsOfReply expects them swapped in replies.
    private static final byte[] CLIENT = {10, 111, (byte) 222, 1};
    private static final byte[] VIRTUAL_DNS = {10, 111, (byte) 222, 2};
    private ServiceController<DnsVpnService> service;

    // The service is destroyed and the static running flag cleared so that neither carries into
    // the next test.
    @After
    public void stop() {
        if (service != null) service.destroy();
        DnsVpnService.running = false;
    }

    /** A DNS question for name, type A, with the given ID. */
    static byte[] dnsQuery(String name, int id) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // This is the 12-byte DNS header: the ID in big-endian order (0x1111 gives 0x11, 0x11),
        // flags 0x0100 (recursion desired), one question, and zero answer, authority and
        // additional records.
        q.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as a length byte followed by its bytes, so "Example.com" becomes 7
        // "Example" 3 "com".
        for (String label : name.split("\\.")) {
            q.write(label.length());
            q.writeBytes(label.getBytes());
        }
        // The zero byte ends the name, and it is followed by QTYPE 1 (A) and QCLASS 1 (IN).
        q.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return q.toByteArray();
    }

    /** An IPv4 packet from the client to the tunnel's DNS address carrying payload. */
    static byte[] ipPacket(int protocol, int sourcePort, int destPort, byte[] payload) {
        // The 28 bytes are a 20-byte IPv4 header with no options plus an 8-byte UDP header. The IP
        // checksum and UDP checksum stay zero.
        int length = 28 + payload.length;
        byte[] p = new byte[length];
        // 0x45 means version 4 with a five-word header. Byte 9 takes the protocol as given, so
        // passing 6 gives a TCP-marked packet with a UDP-shaped header.
        p[0] = 0x45;
        p[2] = (byte) (length >> 8); p[3] = (byte) length;
        p[8] = 64; p[9] = (byte) protocol;
        System.arraycopy(CLIENT, 0, p, 12, 4);
        System.arraycopy(VIRTUAL_DNS, 0, p, 16, 4);
        p[20] = (byte) (sourcePort >> 8); p[21] = (byte) sourcePort;
        p[22] = (byte) (destPort >> 8); p[23] = (byte) destPort;
        // The UDP length covers its own 8-byte header plus the payload.
        p[24] = (byte) ((8 + payload.length) >> 8); p[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    private static int u16(byte[] b, int at) {
        // Masking each byte stops sign extension, so bytes 0x9C, 0x41 read as 40001 and not as a
        // negative number.
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    /** Checks the reply's headers and returns its DNS message. */
    private static byte[] dnsOfReply(byte[] reply, int clientPort, int id) {
        assertEquals(0x45, reply[0]);
        assertEquals(17, reply[9]);
        int sum = 0;
        // The ten 16-bit words of the header are summed and carries folded back in. A correct
        // checksum makes the folded total 0xffff.
        for (int i = 0; i < 20; i += 2) sum += u16(reply, i);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        assertEquals("IPv4 header checksum", 0xffff, sum);
        assertArrayEquals(VIRTUAL_DNS, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(CLIENT, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, u16(reply, 20));
        assertEquals(clientPort, u16(reply, 22));
        // The UDP length must equal the total length minus the 20-byte IP header, which only holds
        // when the reply has no IP options.
        assertEquals(reply.length - 20, u16(reply, 24));
        byte[] dns = Arrays.copyOfRange(reply, 28, reply.length);
        assertEquals(id, u16(dns, 0));
        return dns;
    }

    @Test
    public void filtersDnsThroughTheTunnelAndStopsOnTheStopAction() throws Exception {
        StubDnsServer upstream = StubDnsServer.start();
        service = Robolectric.buildService(DnsVpnService.class, new Intent()).create().startCommand(0, 1);
        // The start must set the shared flag and route DNS to the virtual address, while keeping
        // the app's own traffic out of the tunnel.
        assertTrue(DnsVpnService.running);
        assertTrue(StubVpn.calls.contains("addDnsServer 10.111.222.2"));
        assertTrue(StubVpn.calls.contains("addDisallowedApplication net.fenvotro.paknazar"));

        StubVpn.send(ipPacket(17, 40001, 53, dnsQuery("Example.com", 0x1111)));
        byte[] listed = dnsOfReply(StubVpn.receive(10000), 40001, 0x1111);
        // Flags byte 3 must be exactly 0x80: recursion available and response code 0. The last
        // four bytes are the answer's address.
        assertEquals(0x80, listed[3] & 0xff);
        assertArrayEquals(new byte[] {93, (byte) 184, (byte) 215, 14}, Arrays.copyOfRange(listed, listed.length - 4, listed.length));

        StubVpn.send(ipPacket(17, 40002, 53, dnsQuery("adult.example", 0x2222)));
        byte[] blocked = dnsOfReply(StubVpn.receive(10000), 40002, 0x2222);
        // The blocked name still gets an answer, but its address bytes are all zero.
        assertArrayEquals(new byte[4], Arrays.copyOfRange(blocked, blocked.length - 4, blocked.length));

        // The upstream query count is taken first so the DoH lookup can be shown not to reach the
        // upstream server.
        int reached = upstream.queries.get();
        StubVpn.send(ipPacket(17, 40003, 53, dnsQuery("mozilla.cloudflare-dns.com", 0x3333)));
        byte[] doh = dnsOfReply(StubVpn.receive(10000), 40003, 0x3333);
        // The low nibble of byte 3 is the response code, and 3 means the name does not exist.
        // Answer count bytes 6-7 must be zero.
        assertEquals(3, doh[3] & 0x0f);
        assertEquals(0, u16(doh, 6));
        assertEquals(reached, upstream.queries.get());

        // The STOP action must clear the flag and close the tunnel, after which no packet arrives
        // within two seconds.
        service.withIntent(new Intent("net.fenvotro.paknazar.STOP")).startCommand(0, 2);
        assertFalse(DnsVpnService.running);
        assertNull(service.get().tunInterface);
        assertNull(StubVpn.receive(2000));
    }

    @Test
    public void handlePacketQueuesOnlyUdpDnsWithAFullHeader() {
        DnsVpnService vpn = Robolectric.buildService(DnsVpnService.class).get();
        List<Runnable> queued = new ArrayList<>();
        // The executor records tasks without running them, so the test sees exactly what
        // handlePacket queues.
        vpn.workerPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                queued.add(task);
            }
        };
        byte[] query = dnsQuery("example.com", 7);
        // The first packet is marked TCP, the second goes to port 80, and the third carries 11
        // bytes, one short of a DNS header. None of them may be queued.
        vpn.handlePacket(ipPacket(6, 40000, 53, query));
        vpn.handlePacket(ipPacket(17, 40000, 80, query));
        vpn.handlePacket(ipPacket(17, 40000, 53, Arrays.copyOf(query, 11)));
        assertTrue(queued.isEmpty());

        // A UDP length past the packet's end is cut to the bytes present.
        byte[] packet = ipPacket(17, 40000, 53, query);
        // Setting the high byte of the UDP length to 0x7f claims more than 32 KB. The task's query
        // must still match the payload actually present.
        packet[24] = 0x7f;
        vpn.handlePacket(packet);
        DnsQueryTask task = (DnsQueryTask) queued.get(0);
        assertArrayEquals(query, task.query);
        // The task's source is the tunnel DNS address and its destination is the client, matching
        // the reply it will write.
        assertArrayEquals(VIRTUAL_DNS, task.sourceIp);
        assertArrayEquals(CLIENT, task.destIp);
        assertEquals(40000, task.sourcePort);
    }

    @Test
    public void malformedDohQuestionGetsNoReply() throws Exception {
        DnsVpnService vpn = Robolectric.buildService(DnsVpnService.class).get();
        File out = File.createTempFile("tun", null);
        vpn.tunOutput = new FileOutputStream(out);
        byte[] query = dnsQuery("dns.google", 9);
        // The question loses its final two bytes (part of QCLASS) and is run directly. The empty
        // output file shows that nothing was written to the tunnel.
        new DnsQueryTask(vpn, Arrays.copyOf(query, query.length - 2), VIRTUAL_DNS, CLIENT, 5353).run();
        assertEquals(0, Files.size(out.toPath()));
    }
}
