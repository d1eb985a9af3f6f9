/*
 * Tests GuardService's handling of accessibility window events under Robolectric. Each event()
 * call builds a fresh service whose active window holds one text node per given string, fires a
 * window-state change from the given package, and lets the main looper run 500 ms so posted work
 * finishes before the global actions are read. When the guard acts, blockedReason expects Back
 * then Home and an UnlockActivity start marked blocked, and it returns its reason. Preferences in
 * the "paknazar" file control whether the guard acts at all.
 */
package net.fenvotro.paknazar;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    @Before
    public void protectionOn() {
        // commit() writes synchronously, so the service reads these flags on its first event.
        Phone.prefs().edit().putBoolean("setupDone", true).putBoolean("protectionOn", true).commit();
    }

    /** Sends one window event from pkg showing the given texts; returns the global actions taken. */
    private static List<Integer> event(String pkg, String... screenTexts) {
        GuardService guard = Robolectric.setupService(GuardService.class);
        // Only the texts matter here. Each becomes a direct child of one root node.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : screenTexts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setText(text);
            shadowOf(root).addChild(child);
        }
        shadowOf(guard).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        guard.onAccessibilityEvent(event);
        // Idling for 500 ms runs main-looper work posted with a delay before the actions are
        // collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(guard).getGlobalActionsPerformed();
    }

    /** The reason the blocked screen was opened with, after Back then Home. */
    private static String blockedReason(List<Integer> actions) {
        // The exact list enforces both the count and the order: Back first, then Home.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME), actions);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("blocked", false));
        return opened.getStringExtra("reason");
    }

    @Test
    public void circumventionAppsAndScreensThatRemoveTheAppAreLeft() {
        // A Tor browser window is left with reason "app". The uninstall prompt and the app-info
        // page naming Pak Nazar are left with a null reason, while the same page for another app
        // triggers no action.
        assertEquals("app", blockedReason(event("org.torproject.torbrowser")));
        assertNull(blockedReason(event("com.google.android.packageinstaller", "Do you want to uninstall this app?", "Pak Nazar")));
        assertNull(blockedReason(event("com.android.settings", "App info", "Pak Nazar", "Force stop")));
        assertEquals(0, event("com.android.settings", "App info", "Chrome", "Force stop").size());
    }

    @Test
    public void foreignPrivateDnsIsLeftButAFilterHostIsNot() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // With the private DNS host set to family.cloudflare-dns.com, a browser event causes no
        // action. Switching the host to dns.google makes the same event leave with reason "dns".
        lp.setPrivateDnsServerName("family.cloudflare-dns.com");
        shadowOf(cm).setLinkProperties(cm.getAllNetworks()[0], lp);
        assertEquals(0, event("com.example.browser").size());
        lp.setPrivateDnsServerName("dns.google");
        shadowOf(cm).setLinkProperties(cm.getAllNetworks()[0], lp);
        assertEquals("dns", blockedReason(event("com.example.browser")));
    }

    @Test
    public void eventsAreIgnoredBeforeSetupWithProtectionOffOrWhileUnlocked() {
        // Each gate is tested in turn with the same event: setup not done, protection off, and an
        // unlock time one minute ahead. Every case must produce no actions.
        Phone.prefs().edit().putBoolean("setupDone", false).commit();
        assertEquals(0, event("org.torproject.torbrowser").size());
        Phone.prefs().edit().putBoolean("setupDone", true).putBoolean("protectionOn", false).commit();
        assertEquals(0, event("org.torproject.torbrowser").size());
        Phone.prefs().edit().putBoolean("protectionOn", true)
                .putLong("unlockedUntil", System.currentTimeMillis() + 60000).commit();
        assertEquals(0, event("org.torproject.torbrowser").size());
    }
}
