/*
 * One Runnable type whose kind selects the job: kind 0 feeds packets from the VPN tunnel stream
 * into DnsVpnService.handlePacket until the service's running flag drops, and any other kind opens
 * UnlockActivity from GuardService with the payload as the reason. owner and payload must match
 * the chosen kind, or the casts in run throw ClassCastException.
 */
package app.guard.support;

import android.app.Service;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import net.fenvotro.paknazar.DnsVpnService;
import net.fenvotro.paknazar.GuardService;
import net.fenvotro.paknazar.UnlockActivity;

/**
 * Background runnables: the VPN tunnel reader loop and the unlock-screen launch.
 */
public final class WorkerTask implements Runnable {
    public final int kind;

    public final Service owner;
    public final Object payload;

    public WorkerTask(Service owner, Object payload, int kind) {
        this.kind = kind; this.owner = owner; this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // tunnel reader loop
                DnsVpnService s = (DnsVpnService) owner;
                FileInputStream in = (FileInputStream) payload;
                byte[] buf = new byte[32767];
                // running is rechecked only between reads, so a blocked read ends only when data
                // arrives or the stream fails.
                while (DnsVpnService.running) {
                    try {
                        int n = in.read(buf);
                        // Packets of 28 bytes or fewer are dropped, as they cannot hold more than
                        // a 20-byte IPv4 header plus an 8-byte UDP header; each kept packet is
                        // copied to its exact length because buf is reused.
                        if (n > 28) s.handlePacket(Arrays.copyOf(buf, n));
                    } catch (IOException e) {
                        break;
                    }
                }
                break;
            }
            default: { // open the unlock screen
                GuardService s = (GuardService) owner;
                String reason = (String) payload;
                // NEW_TASK is needed to start an activity from a Service, and CLEAR_TOP clears
                // activities above an existing UnlockActivity in its task.
                s.startActivity(new Intent(s, UnlockActivity.class)
                        .putExtra("blocked", true).putExtra("reason", reason)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            }
        }
    }
}
