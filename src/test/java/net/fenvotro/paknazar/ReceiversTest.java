/*
 * Robolectric tests for the boot receiver and AdminReceiver. Boot should start DnsVpnService only
 * when the "protectionOn" preference is set and the static DnsVpnService.running flag is false.
 * AdminReceiver should return a warning when asked to be disabled. On enabling, it should block
 * uninstall, set four user restrictions and record "strongApplied" only when the app is device
 * owner. The tests share Phone.prefs() and DnsVpnService.running, so the flag is reset in a
 * finally block.
 */
package net.fenvotro.paknazar;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the service the boot broadcast started, or null when it started none.
     */
    private Intent bootStartsService() {
        // Clears services recorded by earlier broadcasts so an older start is not read as this
        // one.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so it must be idled before the result is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootRestartsTheFilterOnlyWhenProtectionIsOnAndNotInPlace() {
        // A null prepare result means VpnService.prepare reports that VPN consent is already held.
        ShadowVpnService.setPrepareResult(null);
        assertNull(bootStartsService());
        Phone.prefs().edit().putBoolean("protectionOn", true).commit();
        assertEquals(DnsVpnService.class.getName(), bootStartsService().getComponent().getClassName());
        // Simulates a filter that is already running, so a boot must not start a second one.
        DnsVpnService.running = true;
        try {
            assertNull(bootStartsService());
        } finally {
            DnsVpnService.running = false;
        }
    }

    @Test
    public void adminWarnsOnDisableAndAppliesStrongProtectionOnlyAsDeviceOwner() {
        AdminReceiver receiver = new AdminReceiver();
        // onDisableRequested returns the warning text as a CharSequence.
        assertTrue(receiver.onDisableRequested(app, new Intent()).toString().startsWith("Pak Nazar is protected."));
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        UserManager users = app.getSystemService(UserManager.class);

        // As an active admin only, onEnabled must leave uninstall unblocked and "strongApplied"
        // unset.
        shadowOf(dpm).setActiveAdmin(admin);
        receiver.onEnabled(app, new Intent());
        assertFalse(dpm.isUninstallBlocked(null, app.getPackageName()));
        assertFalse(Phone.prefs().getBoolean("strongApplied", false));

        shadowOf(dpm).setDeviceOwner(admin);
        receiver.onEnabled(app, new Intent());
        assertTrue(dpm.isUninstallBlocked(null, app.getPackageName()));
        for (String r : new String[] {UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_FACTORY_RESET,
                UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_CONFIG_PRIVATE_DNS}) {
            assertTrue(r, users.hasUserRestriction(r));
        }
        assertTrue(Phone.prefs().getBoolean("strongApplied", false));
    }
}
