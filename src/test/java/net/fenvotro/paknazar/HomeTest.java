package net.fenvotro.paknazar;

import app.guard.support.GuardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startAfterSetupShowsStatusStreakAndVerseOfTheDay() {
        Phone.prefs().edit().putBoolean("setupDone", true)
                .putLong("streakStart", System.currentTimeMillis() - 3 * 86400000L - 1000).commit();
        Phone phone = new Phone().launch();

        assertTrue(phone.activity() instanceof MainActivity);
        String home = phone.screen();
        assertTrue(home.contains("حفاظت کی صورتحال\n✗\nآن کریں\nفحش سائٹس کی بندش\nAdult-site filter"));
        assertTrue(home.contains("\n3\nدن — پاکیزگی کا سفر جاری ہے"));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertTrue(home.contains("آج کی آیت\n" + GuardUtils.verses.get(day % GuardUtils.verses.size()).textAr));
    }
}
