/*
 * Tests the home screen of MainActivity through the Phone helper, which taps labels, reads screen
 * text in layout order and carries out the intents the app starts. With setupDone set, launching
 * lands on MainActivity, which shows the protection rows, the streak day count, the verse of the
 * day and the tabs. Some tests check system screens opened, clipboard contents and the VPN consent
 * request code. Others confirm dialogs and check the preferences written afterwards. close()
 * destroys any DnsVpnService the app started so it does not outlive the test.
 */
package net.fenvotro.paknazar;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.os.Looper;

import app.guard.support.GuardUtils;
import app.guard.support.TextItem;
import app.guard.support.Verse;
import app.guard.support.VerseGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import standin.StubVpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubVpn.Service.class, StubVpn.Builder.class, StubVpn.Tunnel.class})
public class HomeTest {
    // A fresh Phone is created for each test. It collects opened intents and started services for
    // that test only.
    private final Phone phone = new Phone();

    @Before
    public void setUpDone() {
        // Without setupDone the launch would not be expected to land on MainActivity, which the
        // first test asserts.
        Phone.prefs().edit().putBoolean("setupDone", true).commit();
    }

    @After
    public void stopServices() {
        phone.close();
    }

    private String clipboard() {
        return phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Presses the positive button of the dialog that shows and returns the dialog's message. */
    private String confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // follow() carries out whatever the positive button started, such as opening system
        // settings.
        phone.follow();
        return message;
    }

    @Test
    public void startAfterSetupShowsStatusStreakAndVerseOfTheDay() {
        // Three days plus one second ago must show 3, so the day count comes from whole elapsed
        // days.
        Phone.prefs().edit().putLong("streakStart", System.currentTimeMillis() - 3 * 86400000L - 1000).commit();
        phone.launch();

        assertTrue(phone.activity() instanceof MainActivity);
        String home = phone.screen();
        assertTrue(home.contains("حفاظت کی صورتحال\n✗\nآن کریں\nفحش سائٹس کی بندش\nAdult-site filter"));
        assertTrue(home.contains("\n3\nدن — پاکیزگی کا سفر جاری ہے"));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The verse is picked by day of year modulo the list size: day 40 with 30 verses gives
        // index 10.
        assertTrue(home.contains("آج کی آیت\n" + GuardUtils.verses.get(day % GuardUtils.verses.size()).textAr));
    }

    @Test
    public void filterRowAsksConsentThenTurnsProtectionOn() {
        phone.launch().tap("Adult-site filter");
        // Phone grants the consent it sees for request code 10, so protection and the service must
        // both be on after one tap.
        assertEquals(10, phone.asked.requestCode);
        assertTrue(Phone.prefs().getBoolean("protectionOn", false));
        assertTrue(DnsVpnService.running);
        assertTrue(phone.screen().contains("✓\nفحش سائٹس کی بندش"));
    }

    @Test
    public void otherTurnOnRowsOpenTheirSettingsOrCopyTheirSetting() {
        phone.launch().tap("Guard (Accessibility)");
        // The opened list grows in tap order, so indexes 0, 1 and 2 belong to the accessibility,
        // device-admin and wireless screens.
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", phone.opened.get(0).getAction());
        phone.tap("Device admin");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, phone.opened.get(1).getAction());
        assertEquals(new ComponentName(phone.app, AdminReceiver.class),
                phone.opened.get(1).getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        phone.tap("Strong lock");
        String shown = confirmDialog();
        assertEquals("adb shell dpm set-device-owner net.fenvotro.paknazar/.AdminReceiver", clipboard());
        // The dialog must show the copied command on a line of its own.
        assertTrue(shown.contains("\n" + clipboard() + "\n"));

        phone.tap("Allow other VPNs");
        confirmDialog();
        assertEquals("adult-filter-dns.cleanbrowsing.org", clipboard());
        assertEquals("android.settings.WIRELESS_SETTINGS", phone.opened.get(2).getAction());
    }

    @Test
    public void streakCountsWholeDaysAndStartsAgainAfterConfirming() {
        // 47 hours counts as one day, since a partial second day is dropped.
        Phone.prefs().edit().putLong("streakStart", System.currentTimeMillis() - 47 * 3600000L).commit();
        phone.launch();
        assertTrue(phone.screen().contains("\n1\nدن — پاکیزگی کا سفر\n"));
        phone.tap("نئے سرے سے شروع کریں");
        confirmDialog();
        // Confirming the reset stores a new start within the last minute, and the count drops to
        // 0.
        assertTrue(System.currentTimeMillis() - Phone.prefs().getLong("streakStart", 0) < 60000);
        assertTrue(phone.screen().contains("\n0\nدن — پاکیزگی کا سفر جاری ہے"));
    }

    @Test
    public void tabsShowEveryVerseAndNumberedCards() {
        phone.launch().tap("قرآن");
        StringBuilder expected = new StringBuilder();
        for (VerseGroup g : GuardUtils.groups) {
            expected.append(g.titleUr).append("  ");
            for (Verse v : g.verses) expected.append('\n').append(v.textAr).append('\n').append(v.textUr);
            expected.append('\n');
        }
        // Lines wrapped in ﴿ ﴾ are stripped before comparing, so only group titles, Arabic texts
        // and Urdu texts in order are checked.
        assertTrue(phone.screen().replaceAll("\n﴿[^\n]*﴾", "").contains(expected));

        phone.tap("سائنس");
        String science = phone.screen();
        for (int i = 0; i < GuardUtils.science.size(); i++) {
            TextItem item = GuardUtils.science.get(i);
            // Each science card must show its title, its number counting from 1, the Urdu text and
            // the English text, in that order.
            assertTrue(science.contains(item.titleUr + "\n" + (i + 1) + "\n" + item.textUr + "\n" + item.textEn));
        }
        phone.tap("اقدامات");
        TextItem last = GuardUtils.steps.get(2);
        assertTrue(phone.screen().contains(last.titleUr + "\n3\n" + last.textUr + "\nگھر"));
        // The English heading must be gone once the steps tab replaces the science tab.
        assertFalse(phone.screen().contains("How the habit forms"));
    }
}
