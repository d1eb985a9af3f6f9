/*
 * Answers one DNS query taken from the VPN tunnel and writes the response back into it as a raw
 * IPv4/UDP packet. run first parses the question name, and names under DnsVpnService.dohHostnames
 * get a locally built NXDOMAIN. Otherwise the query goes over a protected UDP socket to each of
 * filterDnsServers in turn until one replies with a matching ID. The reply gets IPv4 and UDP
 * headers and is written to tunOutput under the service's lock, which concurrent tasks share.
 */
package app.guard.support;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import net.fenvotro.paknazar.DnsVpnService;

/** Per-query UDP forwarding task submitted by DnsVpnService. */
public final class DnsQueryTask implements Runnable {
    public final DnsVpnService vpnService;
    public final byte[] query, sourceIp, destIp; public final int sourcePort;
    public DnsQueryTask(DnsVpnService owner, byte[] q, byte[] srcIp, byte[] dstIp, int srcPort) {
        vpnService = owner; query = q; sourceIp = srcIp; destIp = dstIp; sourcePort = srcPort;
    }

    @Override
    public void run() {
            DnsVpnService svc = vpnService;
            byte[] query = this.query;
            byte[] srcIp = sourceIp;
            byte[] dstIp = destIp;
            int srcPort = sourcePort;

            byte[] reply = null;

            // Hostnames in the DoH list get an NXDOMAIN answer so clients fall back to
            // plain DNS, which the VPN then filters.
            String qname = null;
            // The question name follows the fixed 12-byte DNS header as length-prefixed labels:
            // bytes 7 "example" 3 "com" 0 give "example.com".
            int off = 12;
            StringBuilder nameSb = new StringBuilder();
            while (true) {
                // Reaching a zero byte or the end of the data completes the name, lower-cased for
                // matching.
                if (off >= query.length || query[off] == 0) { qname = nameSb.toString().toLowerCase(Locale.ROOT); break; }
                int len = query[off] & 0xff;
                // A label with either top bit set (a compression pointer) or running past the end
                // stops parsing with qname still null, so the query skips the DoH check and goes
                // upstream.
                if ((len & 0xc0) != 0 || off + 1 + len > query.length) break;
                if (nameSb.length() > 0) nameSb.append('.');
                nameSb.append(new String(query, off + 1, len, StandardCharsets.US_ASCII));
                off += 1 + len;
            }
            if (qname != null) {
                for (String doh : DnsVpnService.dohHostnames) {
                    // Matches the name itself or any subdomain: for "dns.example", "a.dns.example"
                    // matches but "xdns.example" does not.
                    if (qname.equals(doh) || qname.endsWith("." + doh)) {
                        int qEnd = 12;
                        while (qEnd < query.length && query[qEnd] != 0) {
                            if ((query[qEnd] & 0xc0) != 0) { qEnd = -1; break; }
                            qEnd += 1 + (query[qEnd] & 0xff);
                        }
                        // malformed question: send nothing at all
                        if (qEnd < 0 || (qEnd += 5) > query.length) return;
                        // The reply keeps only the header and question, dropping any records after
                        // the question.
                        reply = Arrays.copyOf(query, qEnd);
                        // Mask 0x79 keeps opcode (0x78) and RD (0x01) and clears AA and TC.
                        reply[2] = (byte) (0x80 | (query[2] & 0x79)); // QR=1, opcode and RD kept
                        reply[3] = (byte) 0x83; // RA=1, RCODE=3 NXDOMAIN
                        reply[4] = 0; reply[5] = 1; // QDCOUNT=1
                        for (int z = 6; z < 12; z++) reply[z] = 0; // empty answer sections
                        // One match is enough, and the reply now set makes the upstream loop skip
                        // every server.
                        break;
                    }
                }
            }

            for (String server : DnsVpnService.filterDnsServers) {
                // Servers are tried in order, and this check stops the loop after the first good
                // answer or the local NXDOMAIN.
                if (reply != null) break;
                try (DatagramSocket s = new DatagramSocket()) {
                    svc.protect(s); // exempt from the VPN tunnel, else it loops back into us
                    // 2.5 s per server, so when every server times out a query takes 2.5 s times
                    // the server count.
                    s.setSoTimeout(2500);
                    InetAddress upstream = InetAddress.getByName(server);
                    s.send(new DatagramPacket(query, query.length, upstream, 53));
                    byte[] buf = new byte[4096];
                    DatagramPacket resp = new DatagramPacket(buf, buf.length);
                    s.receive(resp);
                    // The first two bytes are the DNS transaction ID; a reply shorter than a
                    // header or carrying another ID is ignored and the next server is tried.
                    if (resp.getLength() >= 12 && buf[0] == query[0] && buf[1] == query[1]) {
                        reply = Arrays.copyOf(buf, resp.getLength());
                    }
                } catch (Exception ignored) {
                    // try next upstream
                }
            }

            // With no answer from any server the client gets nothing and must retry or time out.
            if (reply == null) return;

            // Wrap as an IPv4 UDP packet from port 53 back to the querying port.
            int ipLen = 20 + 8 + reply.length;
            // The total length is stored big-endian: a 40-byte reply gives ipLen 68, written as
            // 0x00 and 0x44.
            byte[] out = new byte[ipLen];
            out[0] = (byte) 0x45;                          // v4, IHL 5
            out[2] = (byte) (ipLen >> 8); out[3] = (byte) ipLen;
            out[6] = (byte) 0x40;                          // DF
            out[8] = 64; out[9] = 17;                      // TTL 64, proto UDP
            // Offsets 12 and 16 are the IPv4 source and destination fields; the caller's arrays
            // are copied as given, 4 bytes each.
            System.arraycopy(srcIp, 0, out, 12, 4);        // reply source address
            System.arraycopy(dstIp, 0, out, 16, 4);        // reply destination address

            // IPv4 header checksum
            int ipSum = 0;
            // Sums the header's ten 16-bit words with the checksum field still zero, folds
            // carries, then complements: a sum of 0x1A2B3 folds to 0xA2B4 and complements to
            // 0x5D4B.
            for (int i = 0; i < 20; i += 2) ipSum += GuardUtils.readUnsignedShort(out, i);
            while ((ipSum >> 16) != 0) ipSum = (ipSum & 0xffff) + (ipSum >> 16);
            ipSum = (~ipSum) & 0xffff;
            out[10] = (byte) (ipSum >> 8); out[11] = (byte) ipSum;

            int u0 = 20, udpLen = 8 + reply.length;
            out[u0] = 0; out[u0 + 1] = 53;                 // src port 53
            // The destination port is the query's source port so the client's socket receives the
            // answer; only the low 16 bits of srcPort are written.
            out[u0 + 2] = (byte) (srcPort >> 8); out[u0 + 3] = (byte) srcPort;
            out[u0 + 4] = (byte) (udpLen >> 8); out[u0 + 5] = (byte) udpLen;
            out[u0 + 6] = 0; out[u0 + 7] = 0;              // UDP checksum = 0 (legal over IPv4)
            System.arraycopy(reply, 0, out, u0 + 8, reply.length);

            try {
                // Locking on the service serialises writes from concurrent tasks so packets don't
                // interleave, and the null check covers a tunnel already closed.
                synchronized (svc) {
                    FileOutputStream o = svc.tunOutput;  // null once the tunnel has been closed
                    if (o != null) o.write(out);
                }
            } catch (IOException ignored) {
                // tunnel closed mid-write
            }
    }
}
