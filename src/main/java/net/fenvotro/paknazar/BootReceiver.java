/*
 * On any broadcast it receives, restarts the DNS VPN service when GuardUtils.needsProtectionRepair
 * says so; startVpnService never shows a consent prompt.
 */
package net.fenvotro.paknazar;

import app.guard.support.GuardUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (GuardUtils.needsProtectionRepair(context)) {
            DnsVpnService.startVpnService(context);
        }
    }
}
