/*
 * Wrappers that each make one platform call for other code. setDnsFilterHost is used by
 * enforceStrongProtection while the private-DNS restriction is lifted; the others configure the
 * VPN builder, foreground state and Private DNS mode.
 */
package app.guard.support;

import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import net.fenvotro.paknazar.DnsVpnService;

/**
 * Thin wrappers around version-specific platform calls.
 */
public abstract class PolicyHelper {

    /** Sets the filter host as the global Private DNS. */
    public static void setDnsFilterHost(DevicePolicyManager dpm, ComponentName admin) {
        // This host is in FILTER_DNS_HOSTS, so isFilterHost and isPrivateDnsFiltered accept it
        // once it is applied.
        dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, "adult-filter-dns.cleanbrowsing.org");
    }

    /** Marks the VPN as not metered. */
    public static void setNotMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    /** Promote the VpnService to a foreground service. */
    public static void startForegroundNotification(DnsVpnService svc, Notification notif) {
        // Uses notification id 1, as a special-use foreground service.
        svc.startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    /** Switches the global Private DNS to opportunistic mode. */
    public static void setOpportunisticPrivateDns(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setGlobalPrivateDnsModeOpportunistic(admin);
    }
}
