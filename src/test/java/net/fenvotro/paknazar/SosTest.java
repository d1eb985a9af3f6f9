/*
 * Tests the SOS screen opened from home: the elapsed-time counter, the three breathing phases and
 * closing. secondsShown reads minutes and seconds from the screen. The test advances the main
 * looper to move the counter and sets the ring animator's play time to reach each phase.
 */
package net.fenvotro.paknazar;

import android.animation.ValueAnimator;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.fenvotro.paknazar") // its clock is then the main looper's
public class SosTest {

    /**
     * Turns the shown minutes and seconds into seconds, so 2 minutes 5 seconds gives 125.
     */
    private static long secondsShown(Phone phone) {
        Matcher m = Pattern.compile("آپ (\\d+) منٹ (\\d+) سیکنڈ سے ڈٹے ہوئے ہیں").matcher(phone.screen());
        assertTrue(phone.screen(), m.find());
        return Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2));
    }

    @Test
    public void sosOpensFromHomeCountsTimeBreathesAndCloses() {
        Phone.prefs().edit().putBoolean("setupDone", true).commit();
        Phone phone = new Phone().launch().tap("Feeling the urge? Tap here");
        assertTrue(phone.activity() instanceof SosActivity);

        long before = secondsShown(phone);
        // Advancing the main looper by 60 seconds must raise the shown count by exactly 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(before + 60, secondsShown(phone));

        // Robolectric ends an endless animation after two rounds: the test sets its time instead.
        ValueAnimator ring = ((SosActivity) phone.activity()).ringAnimator;
        String[] phases = {"سانس اندر", "روکیں", "سانس باہر"};
        // Each play time must fall inside the phase at the same index: 2000 ms, 6000 ms and 11000
        // ms into one ring cycle.
        long[] playTimes = {2000, 6000, 11000};
        for (int i = 0; i < 3; i++) {
            ring.setCurrentPlayTime(playTimes[i]);
            // Each phase label must sit on a line of its own.
            assertTrue(phone.screen().contains("\n" + phases[i] + "\n"));
        }

        phone.tap("I'm okay now");
        assertTrue(phone.activity().isFinishing());
    }
}
