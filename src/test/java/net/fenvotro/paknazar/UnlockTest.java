/*
 * Robolectric tests of UnlockActivity against a PIN hash stored in @Before, with setup done and
 * protection on. They cover wrong-PIN lockouts that grow, a ten-minute unlock, the blocked
 * screen's text and buttons for each reason, restarting the filter with or without asking for
 * consent, and removing all protection. blocked opens the screen with the "blocked" and "reason"
 * extras. The StubVpn shadows give DnsVpnService a tunnel, and @After closes the Phone so started
 * services stop.
 */
package net.fenvotro.paknazar;

import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.UserManager;
import android.util.Base64;

import app.guard.support.GuardUtils;
import app.guard.support.PinHasher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.StubVpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubVpn.Service.class, StubVpn.Builder.class, StubVpn.Tunnel.class})
public class UnlockTest {
    private static final String PIN = "ABCD-EFGH-2345";
    private final Phone phone = new Phone();

    @Before
    public void setUpWithPin() {
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        // Hashes the dash-free PIN with the fixed salt and stores the salt as NO_WRAP Base64 (flag
        // 2).
        Phone.prefs().edit().putBoolean("setupDone", true).putBoolean("protectionOn", true)
                .putString("pinHash", PinHasher.hashPin("ABCDEFGH2345", salt))
                .putString("pinSalt", Base64.encodeToString(salt, 2)).commit();
    }

    @After
    public void stopServices() {
        phone.close();
    }

    private Phone blocked(String reason) {
        return phone.open(UnlockActivity.class, new Intent().putExtra("blocked", true).putExtra("reason", reason));
    }

    /** Enters a wrong PIN and returns how long the lockout then runs, in minutes. */
    private long lockoutAfterWrongPin() {
        // Clears only the lockout so the PIN field is reachable again; "failCount" is kept, so
        // failures add up across calls.
        Phone.prefs().edit().putLong("lockoutUntil", 0).commit();
        long before = System.currentTimeMillis();
        phone.open(UnlockActivity.class, new Intent()).type("WRONG-PIN").tap("Unlock");
        long until = Phone.prefs().getLong("lockoutUntil", 0);
        // Rounds the lockout to whole minutes, so 299,950 ms becomes 5; a zero "lockoutUntil"
        // means no lockout.
        return until == 0 ? 0 : Math.round((until - before) / 60000.0);
    }

    @Test
    public void wrongPinsCountThenLockOutGrowingToADay() {
        // The first two failures give no lockout, the third gives 5 minutes and the fourth 15;
        // with "failCount" set to 8, the next failure gives a full day.
        assertEquals(0, lockoutAfterWrongPin());
        assertEquals("غلط PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lockoutAfterWrongPin());
        assertEquals(2, Phone.prefs().getInt("failCount", 0));
        assertEquals(5, lockoutAfterWrongPin());
        assertEquals("بہت زیادہ غلط کوششیں — کچھ دیر انتظار کریں", ShadowToast.getTextOfLatestToast());
        // While locked out, the screen shows the lockout text and no Unlock button.
        assertTrue(phone.screen().contains("کئی بار غلط PIN۔"));
        assertFalse(phone.screen().contains("Unlock"));
        assertEquals(15, lockoutAfterWrongPin());
        Phone.prefs().edit().putInt("failCount", 8).commit();
        assertEquals(24 * 60, lockoutAfterWrongPin());
        Phone.prefs().edit().putInt("failCount", 40).commit();
        // The lockout stays capped at one day even at 41 failures.
        assertEquals(24 * 60, lockoutAfterWrongPin());
    }

    @Test
    public void correctPinUnlocksForTenMinutesUntilLockedAgain() {
        // Starts with two failures so the test can show that a correct PIN resets the count to 0.
        Phone.prefs().edit().putInt("failCount", 2).commit();
        // Spaces and lower case in the entry are accepted.
        blocked(null).type(" abcd efgh 2345 ").tap("Unlock");
        long left = Phone.prefs().getLong("unlockedUntil", 0) - System.currentTimeMillis();
        // About ten minutes, less the time since the tap: greater than 590,000 ms and at most
        // 600,000 ms.
        assertTrue(left > 590000 && left <= 600000);
        assertEquals(0, Phone.prefs().getInt("failCount", -1));
        String screen = phone.screen();
        // The text for a block with no reason is not shown once unlocked.
        assertFalse(screen.contains("یہ عمل محفوظ ہے"));
        assertTrue(screen.contains("Lock again now") && screen.contains("Make a new PIN") && screen.contains("Remove protection completely"));

        phone.tap("Lock again now");
        // Locking again sets "unlockedUntil" to 0 and finishes the activity.
        assertEquals(0, Phone.prefs().getLong("unlockedUntil", -1));
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void blockedScreenShowsEachReasonWithItsQuickFixes() {
        // Each row holds the reason extra, the heading line expected for it, and whether the copy
        // button and the turn-back-on button appear (null means absent).
        String[][] cases = {
            {"vpn", "یہ VPN فلٹر کے بغیر چل رہا ہے", "Copy adult-filter-dns", "Turn Pak Nazar back on"},
            {"dns", "Private DNS بدلا گیا ہے", "Copy adult-filter-dns", null},
            {"app", "یہ ایپ بند ہے", null, null},
            {null, "یہ عمل محفوظ ہے", null, null},
        };
        for (String[] c : cases) {
            String screen = blocked(c[0]).screen();
            assertTrue(screen.contains(c[1] + "\n"));
            assertEquals(c[2] != null, screen.contains("Copy adult-filter-dns"));
            assertEquals(c[3] != null, screen.contains("Turn Pak Nazar back on"));
            // Every reason, including none, ends with the same text before the PIN prompt.
            assertTrue(screen.contains("﴾\nPIN درج کریں"));
        }
        // The copy button puts the filter hostname on the clipboard and opens wireless settings.
        blocked("dns").tap("Copy adult-filter-dns");
        assertEquals("adult-filter-dns.cleanbrowsing.org",
                phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("android.settings.WIRELESS_SETTINGS", phone.opened.get(0).getAction());
    }

    @Test
    public void turnBackOnStartsTheFilterAskingConsentWhenNotHeld() {
        // The first restart asks for VPN consent with request code 30, starts the filter and
        // finishes the activity.
        blocked("vpn").tap("Turn Pak Nazar back on");
        assertEquals(30, phone.asked.requestCode);
        assertTrue(DnsVpnService.running);
        assertTrue(phone.activity().isFinishing());

        phone.close();
        // Clearing asked lets the second round show that no consent request is made then.
        phone.asked = null;
        blocked("vpn").tap("Turn Pak Nazar back on");
        assertNull(phone.asked);
        assertTrue(DnsVpnService.running);
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void removeProtectionStopsTheFilterAndAdminAndOffersUninstall() throws Exception {
        // Consent is held, so startVpnService can bring the filter up directly.
        ShadowVpnService.setPrepareResult(null);
        DnsVpnService.startVpnService(phone.app);
        ComponentName admin = new ComponentName(phone.app, AdminReceiver.class);
        DevicePolicyManager dpm = phone.app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(admin); // an active admin too
        // Applies the uninstall block and user restrictions that the assertion below checks are in
        // place.
        GuardUtils.enforceStrongProtection(phone.app);
        UserManager users = phone.app.getSystemService(UserManager.class);
        assertTrue(dpm.isUninstallBlocked(null, phone.app.getPackageName()) && users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        // Unlocked for ten minutes, so the screen offers "Remove protection completely".
        Phone.prefs().edit().putLong("unlockedUntil", System.currentTimeMillis() + 600000).commit();
        phone.open(UnlockActivity.class, new Intent());
        assertTrue(DnsVpnService.running);

        // The removal goes through a confirmation tap.
        phone.tap("Remove protection completely").tap("ہاں، ختم کریں");

        assertFalse(Phone.prefs().getBoolean("protectionOn", true));
        assertFalse(DnsVpnService.running);
        // Removal must release the service's tunnel interface.
        assertNull(phone.services.get(0).get().tunInterface);
        // receive returns null once the tunnel is closed or nothing arrives within 1000 ms.
        assertNull(StubVpn.receive(1000));
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(dpm.isUninstallBlocked(null, phone.app.getPackageName()));
        // Giving up admin must also lift the uninstall block and the restrictions and clear
        // "strongApplied".
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertFalse(Phone.prefs().getBoolean("strongApplied", true));
        phone.tap("Uninstall");
        Intent uninstall = phone.opened.get(0);
        // Uninstall opens ACTION_DELETE with a package: URI for the app.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:net.fenvotro.paknazar", uninstall.getDataString());
    }
}
