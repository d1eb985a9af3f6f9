/*
 * Reacts to accessibility events only while setup is done, protection is on and the app is not
 * unlocked. Each event may restart the VPN when it needs repair, may push the user out of listed
 * apps, and may check the VPN and Private DNS state. On system screens it reads the visible text
 * to decide whether to press Back. Every block goes through goBackAndWarn, which debounces the
 * Back press and schedules follow-up tasks on a main-thread handler. Four timestamps throttle each
 * kind of check on its own schedule.
 */
package net.fenvotro.paknazar;

import app.guard.support.ActionRunnable;
import app.guard.support.GuardUtils;
import app.guard.support.WorkerTask;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Accessibility watchdog. It blocks uninstall/settings navigation, repairs the
 * VPN, and monitors Private DNS.
 */
public class GuardService extends AccessibilityService {

    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null whenever no connected
     * service exists.
     */
    public static GuardService instance;

    public static final String[] OWN_NAMES = {"pak nazar", "پاک نظر"};
    /**
     * Matched as substrings of the lower-cased screen text, so entries must be lower case. They
     * are only checked when the screen also contains one of OWN_NAMES.
     */
    public static final String[] BLOCKED_PHRASES = {
        "uninstall", "force stop", "deactivate", "clear storage", "clear data",
        "forget vpn", "disconnect",
        "use pak nazar", "pak nazar shortcut", "stop pak nazar", "turn off pak nazar",
        "always-on vpn",
        "ان انسٹال", "زبردستی روکیں", "غیر فعال کریں", "منقطع"
    };

    /**
     * Exact package names. A package that only contains one of these as a substring does not
     * match.
     */
    public static final HashSet<String> CIRCUMVENTION_APPS = new HashSet<>(Arrays.asList(
        "org.torproject.torbrowser", "org.torproject.torbrowser_alpha", "org.torproject.android",
        "com.psiphon3", "com.psiphon3.subscription",
        "com.opera.browser", "com.opera.browser.beta", "com.opera.gx", "com.opera.mini.native",
        "com.aloha.browser"
    ));

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last Back press. goBackAndWarn ignores calls that come within 1200 ms of it.
     */
    public long lastAction = 0;
    public long lastContentCheck = 0;
    public long lastDnsCheck = 0;
    public long lastVpnCheck = 0;

    @Override
    public final void onServiceConnected() {
        instance = this;
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Both flags default to false, so nothing is checked until setup has finished and
        // protection is switched on.
        if (!getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getBoolean("setupDone", false)) return;
        if (!getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getBoolean("protectionOn", false)) return;
        if (GuardUtils.isUnlocked(this)) return;

        long now = System.currentTimeMillis();
        // Runs at most once per 60 seconds. For example, events at 0 s and 30 s cause one repair
        // check, and the next one happens at 60 s.
        if (now - lastVpnCheck >= 60000) {
            lastVpnCheck = now;
            if (GuardUtils.needsProtectionRepair(this)) DnsVpnService.startVpnService(this);
        }

        CharSequence pkgSeq = event.getPackageName();
        if (pkgSeq == null) return;
        String pkg = pkgSeq.toString();
        // Events from this app's own windows are never inspected, so its own screens are never
        // blocked.
        if (pkg.equals(getPackageName())) return;

        if (CIRCUMVENTION_APPS.contains(pkg)) {
            goBackAndWarn(now, "app");
            return;
        }

        // These are substring tests, so any package whose name contains these words counts,
        // whoever ships it.
        boolean isInstaller = pkg.contains("packageinstaller");
        boolean isSettings = pkg.contains("settings");
        boolean systemUi = isInstaller || isSettings
                || pkg.contains("permissioncontroller")
                || pkg.contains("securitycenter")
                || pkg.contains("systemmanager")
                || pkg.contains("safecenter")
                || pkg.equals("com.android.vpndialogs");

        // Runs when events are strictly more than 1500 ms apart, and for any package, not only
        // system screens.
        if (now - lastDnsCheck > 1500) {
            lastDnsCheck = now;
            if (GuardUtils.isVpnActive(this) && !GuardUtils.isPrivateDnsFiltered(this)) {
                goBackAndWarn(now, "vpn");
                return;
            }
            // Settings screens are skipped here, so the user can still open the Private DNS page
            // to put back a filtering host.
            if (!isSettings) {
                String host = GuardUtils.currentPrivateDnsHost(this);
                if (host != null && !GuardUtils.isFilterHost(host)) {
                    goBackAndWarn(now, "dns");
                    return;
                }
            }
        }

        if (!systemUi) return;
        int type = event.getEventType();
        // Content-changed events fire often, so they are dropped within 400 ms of the last scan.
        // Other event types always rescan.
        if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && now - lastContentCheck < 400) return;
        lastContentCheck = now;

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;

        StringBuilder sb = new StringBuilder();
        collectText(root, sb, 0);
        // Locale.ROOT keeps lower-casing independent of the device language, so the English names
        // and phrases still match.
        String text = sb.toString().toLowerCase(Locale.ROOT);

        boolean aboutUs = false;
        for (String n : OWN_NAMES) {
            if (text.contains(n)) {
                aboutUs = true;
                break;
            }
        }

        // A VPN consent dialog that does not mention this app is dismissed unless Private DNS is
        // already filtering.
        if (pkg.equals("com.android.vpndialogs") && !aboutUs
                && !GuardUtils.isPrivateDnsFiltered(this)) {
            goBackAndWarn(now, "vpn");
            return;
        }

        // Installer screens that mention the app are always blocked; elsewhere only risky actions are.
        boolean block = false;
        if (aboutUs) {
            if (isInstaller) {
                block = true;
            } else {
                for (String phrase : BLOCKED_PHRASES) {
                    if (text.contains(phrase)) {
                        block = true;
                        break;
                    }
                }
            }
        }
        // Keep the user from changing a filtering Private DNS setting.
        if (!block && text.contains("private dns")
                && (text.contains("hostname") || text.contains("automatic"))
                && GuardUtils.isFilterHost(GuardUtils.currentPrivateDnsHost(this))) {
            block = true;
        }

        if (block) goBackAndWarn(now, null);
    }

    /**
     * Walks the tree depth first, appending each node's text and then its content description,
     * each followed by a space. The limits are tested before a node is read, so the walk stops
     * below depth 25 or once the buffer passes 6000 characters, though one node may push it past
     * that.
     */
    public static void collectText(AccessibilityNodeInfo node, StringBuilder sb, int depth) {
        if (node == null || depth > 25 || sb.length() > 6000) return;
        CharSequence t = node.getText();
        CharSequence c = node.getContentDescription();
        if (t != null) {
            sb.append(t);
            sb.append(' ');
        }
        if (c != null) {
            sb.append(c);
            sb.append(' ');
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectText(node.getChild(i), sb, depth + 1);
        }
    }

    /**
     * Debounced: two calls 1000 ms apart produce a single Back press. The reason is null for
     * blocks triggered by screen text.
     */
    public final void goBackAndWarn(long now, String reason) {
        if (now - lastAction < 1200) return;
        lastAction = now;

        performGlobalAction(GLOBAL_ACTION_BACK);

        // Both tasks run on the main looper after the Back press. ActionRunnable gets code 0 at
        // 150 ms, and WorkerTask gets the reason and code 1 at 400 ms.
        handler.postDelayed(new ActionRunnable(this, 0), 150);
        handler.postDelayed(new WorkerTask(this, reason, 1), 400);
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onDestroy() {
        // Clears the static field only if it still refers to this object, so a newer service's
        // reference is not lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
