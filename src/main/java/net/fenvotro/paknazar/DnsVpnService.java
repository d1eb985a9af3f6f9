/*
 * Runs a local VPN that captures DNS traffic: onStartCommand builds a tunnel whose only routes are
 * a virtual DNS address and a list of public DNS server addresses. It then starts a reader thread
 * running WorkerTask on the tunnel, plus a six-thread pool. Captured packets go through
 * handlePacket, which pulls out the DNS query and queues a DnsQueryTask on the pool, while
 * tunOutput holds a stream for writing to the tunnel. The static running flag is shared by all
 * instances and stops a second tunnel being built. stopVpn tears everything down and serves stop
 * requests, revocation and destruction alike.
 */
package net.fenvotro.paknazar;

import app.guard.support.DnsQueryTask;
import app.guard.support.GuardUtils;
import app.guard.support.PolicyHelper;
import app.guard.support.WorkerTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DnsVpnService extends VpnService {
    public static final String[] filterDnsServers = {"185.228.168.10", "185.228.169.11", "1.1.1.3", "1.0.0.3"};
    public static final String[] publicDnsServers = {"8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "149.112.112.112", "208.67.222.222", "208.67.220.220", "94.140.14.14", "94.140.15.15", "76.76.2.0", "76.76.10.0", "185.222.222.222", "45.90.28.0", "45.90.30.0", "194.242.2.2", "77.88.8.8", "77.88.8.1"};
    public static final HashSet<String> dohHostnames = new HashSet<>(Arrays.asList("use-application-dns.net", "dns.google", "dns.google.com", "dns64.dns.google", "cloudflare-dns.com", "mozilla.cloudflare-dns.com", "chrome.cloudflare-dns.com", "one.one.one.one", "1dot1dot1dot1.cloudflare-dns.com", "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net", "doh.opendns.com", "dns.adguard.com", "dns.adguard-dns.com", "unfiltered.adguard-dns.com", "dns-unfiltered.adguard.com", "dns.nextdns.io", "doh.mullvad.net", "dns.mullvad.net", "freedns.controld.com", "doh.dns.sb", "doh.libredns.gr", "dns.alidns.com", "doh.pub", "dns.twnic.tw", "doh.cleanbrowsing.org", "dns.switch.ch", "odvr.nic.cz", "dns.digitale-gesellschaft.ch", "doh.applied-privacy.net"));
    /**
     * Volatile because it is written from stopVpn and onStartCommand and may be read on other
     * threads.
     */
    public static volatile boolean running;
    public ParcelFileDescriptor tunInterface;
    public FileOutputStream tunOutput;
    public ExecutorService workerPool;

    public static void startVpnService(Context context) {
        // prepare returns null only when VPN consent is already granted, so without consent this
        // does nothing rather than prompt; a failure to start the service is also swallowed.
        if (VpnService.prepare(context) == null) {
            Intent intent = new Intent(context, DnsVpnService.class);
            try {
                context.startForegroundService(intent);
            } catch (Exception ignored) {
            }
        }
    }

    // Picks out IPv4 UDP packets sent to port 53 and hands their DNS payload to the worker pool.
    public final void handlePacket(byte[] packet) {
        byte[] query = null;
        // 28 bytes is the minimum 20-byte IPv4 header plus the 8-byte UDP header; the high nibble
        // of byte 0 is the IP version and byte 9 is the protocol, 17 meaning UDP.
        if (packet.length >= 28 && ((packet[0] >> 4) & 15) == 4 && packet[9] == 17) {
            // The low nibble counts 32-bit words, so a first byte of 0x45 gives 5 × 4 = 20 bytes
            // of header.
            int headerLength = (packet[0] & 15) * 4;
            if (packet.length >= headerLength + 8 && GuardUtils.readUnsignedShort(packet, headerLength + 2) == 53) {
                // The UDP length field includes its own 8-byte header and is capped by the bytes
                // actually present; e.g. header 20, packet 60, UDP length 40 gives min(40, 40) − 8
                // = 32 bytes of query.
                int payloadLength = Math.min(GuardUtils.readUnsignedShort(packet, headerLength + 4), packet.length - headerLength) - 8;
                // 12 bytes is the fixed DNS header, so anything shorter is dropped.
                if (payloadLength >= 12) {
                    query = Arrays.copyOfRange(packet, headerLength + 8, payloadLength + headerLength + 8);
                }
            }
        }
        if (query != null) {
            // The IPv4 source and destination addresses sit at bytes 12–15 and 16–19, and the
            // source port is the first field of the UDP header.
            byte[] sourceAddress = Arrays.copyOfRange(packet, 12, 16);
            byte[] destinationAddress = Arrays.copyOfRange(packet, 16, 20);
            int sourcePort = GuardUtils.readUnsignedShort(packet, (packet[0] & 15) * 4);
            // If the pool has been shut down or is null, execute throws and the query is dropped
            // without notice.
            try {
                this.workerPool.execute(new DnsQueryTask(this, query, destinationAddress, sourceAddress, sourcePort));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Synchronized so overlapping teardown calls do not race over the fields; afterwards the
     * fields are null and running is false, so a later start builds a fresh tunnel.
     */
    public final synchronized void stopVpn() {
        running = false;
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (IOException ignored) {
        }
        this.tunInterface = null;
        this.tunOutput = null;
        ExecutorService executorService = this.workerPool;
        if (executorService != null) {
            // shutdownNow interrupts running queries and discards queued ones.
            executorService.shutdownNow();
        }
        this.workerPool = null;
    }

    @Override
    public final void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        stopVpn();
        // The alert is posted only when protection is meant to be on and private DNS is not
        // already filtering; notification id 2 keeps it apart from the foreground notification, id
        // 1, and it is removed when tapped.
        if (getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getBoolean("protectionOn", false) && !GuardUtils.isPrivateDnsFiltered(this)) {
            getSystemService(NotificationManager.class).notify(2, new Notification.Builder(this, "protection").setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("پاک نظر — حفاظت بند ہو گئی").setContentText("Protection was switched off. Tap to turn it back on.").setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).build());
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP action tears down and returns START_NOT_STICKY, so the system does not restart
        // the service.
        if (intent != null && "net.fenvotro.paknazar.STOP".equals(intent.getAction())) {
            stopVpn();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Low importance, so the ongoing notification makes no sound; creating a channel that
        // already exists leaves it unchanged.
        NotificationChannel notificationChannel = new NotificationChannel("protection", "Protection", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification = new Notification.Builder(this, "protection").setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("پاک نظر — حفاظت آن ہے").setContentText("Pak Nazar protection is on").setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).setOngoing(true).build();
        // The foreground notification is posted on every start command, even when the tunnel
        // already runs, since a service started with startForegroundService must enter the
        // foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PolicyHelper.startForegroundNotification(this, notification);
        } else {
            startForeground(1, notification);
        }
        if (!running) {
            try {
                VpnService.Builder builder = new VpnService.Builder().setSession("Pak Nazar").addAddress("10.111.222.1", 32).addDnsServer("10.111.222.2");
                builder.addRoute("10.111.222.2", 32);
                builder.setBlocking(true);
                builder.setMtu(1500);
                builder.setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
                for (String str : publicDnsServers) {
                    builder.addRoute(str, 32);
                }
                // Excluding this app's own package keeps its own traffic outside the tunnel.
                builder.addDisallowedApplication(getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PolicyHelper.setNotMetered(builder);
                }
                // establish returns null when the app lacks VPN consent; both that and any
                // exception end in stopSelf.
                this.tunInterface = builder.establish();
            } catch (Exception ignored) {
                this.tunInterface = null;
            }
            if (this.tunInterface == null) {
                stopSelf();
            } else {
                running = true;
                this.tunOutput = new FileOutputStream(this.tunInterface.getFileDescriptor());
                // Six threads bound how many queries are handled at once; the "pn-dns" thread
                // reads the tunnel through WorkerTask with action 0.
                this.workerPool = Executors.newFixedThreadPool(6);
                new Thread(new WorkerTask(this, new FileInputStream(this.tunInterface.getFileDescriptor()), 0), "pn-dns").start();
            }
        }
        // Returning START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }
}
