/*
 * Drives the setup wizard through Phone, taps by button text and checks results in Phone.prefs().
 * The tests cover a fresh install through to the home screen, a PIN change started from the unlock
 * screen, and the checks that hold the PIN step back. pinOn reads the generated PIN off the
 * screen. unlocks opens a new UnlockActivity and tries a PIN against whatever hash setup stored.
 * The StubVpn shadows handle the filter step, and @After closes the Phone.
 */
package net.fenvotro.paknazar;

import android.content.Intent;

import app.guard.support.PinHasher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StubVpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubVpn.Service.class, StubVpn.Builder.class, StubVpn.Tunnel.class})
public class SetupTest {
    private final Phone phone = new Phone();

    @After
    public void stopServices() {
        phone.close();
    }

    // Finds a PIN shaped as three dash-separated groups of four capitals or digits, such as
    // "AB12-CD34-EF56"; on failure the assertion message shows the whole screen.
    private static String pinOn(Phone phone) {
        Matcher m = Pattern.compile("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}").matcher(phone.screen());
        assertTrue(phone.screen(), m.find());
        return m.group();
    }

    /** Opens the unlock screen and enters a PIN; true when it unlocks. */
    private static boolean unlocks(String pin) {
        // Resets both keys so an earlier successful unlock does not already show the unlocked
        // screen and earlier wrong tries do not cause a lockout.
        Phone.prefs().edit().putLong("unlockedUntil", 0).putInt("failCount", 0).commit();
        Phone unlock = new Phone().open(UnlockActivity.class, new Intent());
        unlock.type(pin).tap("Unlock");
        // "Lock again now" appears only once the screen is unlocked.
        return unlock.screen().contains("Lock again now");
    }

    @Test
    public void wizardFromFreshInstallEndsOnHomeWithPinThatUnlocks() {
        phone.launch();
        assertTrue(phone.screen().contains("Welcome"));
        phone.tap("Start setup");
        String pin = pinOn(phone);
        phone.tap("Send to your friend");
        // Sending the PIN opens a chooser, which Phone records in opened.
        assertEquals(Intent.ACTION_CHOOSER, phone.opened.get(0).getAction());
        phone.tap("My friend has the PIN").tap("Continue");
        assertTrue(phone.screen().contains("Adult-site filter\n✗"));
        phone.tap("Turn on the filter");
        // Turning on the filter asks for VPN consent with request code 20.
        assertEquals(20, phone.asked.requestCode);
        assertTrue(phone.screen().contains("Adult-site filter\n✓"));
        phone.tap("Next").tap("Open accessibility settings").tap("App info").tap("Next").tap("Turn on device admin").tap("Next");
        phone.tap("Finish");

        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.screen().contains("آج کی آیت"));
        assertTrue(Phone.prefs().getBoolean("setupDone", false));
        assertTrue(Phone.prefs().getBoolean("protectionOn", false));
        // Finishing setup removes the "tempPin" key, yet the PIN still unlocks.
        assertFalse(Phone.prefs().contains("tempPin"));
        assertTrue(unlocks(pin));
        // A PIN of the right shape that was never generated must fail.
        assertFalse(unlocks("AAAA-BBBB-CCCC"));
    }

    @Test
    public void changePinReplacesTheOldPinAndKeepsTheStreak() {
        byte[] salt = new byte[16];
        // Stores the hash of the dash-free "OLDPIN123456"; Base64 flag 2 is NO_WRAP.
        Phone.prefs().edit().putBoolean("setupDone", true).putLong("streakStart", 1234L)
                .putString("pinHash", PinHasher.hashPin("OLDPIN123456", salt))
                .putString("pinSalt", android.util.Base64.encodeToString(salt, 2)).commit();
        // The test relies on a lower-case entry with dashes matching the stored dash-free
        // capitals.
        phone.open(UnlockActivity.class, new Intent()).type("oldp-in12-3456").tap("Unlock");
        phone.tap("Make a new PIN");
        assertTrue(phone.activity() instanceof SetupActivity);
        String pin = pinOn(phone);
        assertNotEquals("OLDP-IN12-3456", pin);
        phone.tap("Copy the PIN").tap("My friend has the PIN").tap("Continue");
        // In change-PIN mode, confirming the PIN saves it at once and shows this toast.
        assertEquals("نیا PIN محفوظ ہو گیا", ShadowToast.getTextOfLatestToast());
        phone.tap("Next").tap("Next").tap("Next").tap("Finish");

        // The earlier "streakStart" value must survive the PIN change.
        assertEquals(1234L, Phone.prefs().getLong("streakStart", 0));
        assertFalse(unlocks("OLDP-IN12-3456"));
        assertTrue(unlocks(pin));
    }

    @Test
    public void pinStepGoesOnOnlyOnceSharedAndConfirmed() {
        // The "changePin" extra opens the wizard directly at the PIN step.
        phone.open(SetupActivity.class, new Intent().putExtra("changePin", true));
        String pin = pinOn(phone);
        // Confirming before the PIN is sent is refused with a toast.
        phone.tap("My friend has the PIN").tap("Continue");
        assertEquals("پہلے PIN دوست کو بھیجیں", ShadowToast.getTextOfLatestToast());
        // The second tap unchecks the confirmation box, so after copying, Continue is refused for
        // the missing confirmation.
        phone.tap("My friend has the PIN").tap("Copy the PIN").tap("Continue");
        assertEquals("تصدیق کے خانے پر نشان لگائیں", ShadowToast.getTextOfLatestToast());
        assertEquals(pin, pinOn(phone));
        // A refused step keeps "setupStep" at 1 and keeps the same PIN.
        assertEquals(1, Phone.prefs().getInt("setupStep", -1));
    }
}
