/*
 * Main screen of the app. Until setup is done it only hands over to SetupActivity and finishes.
 * Otherwise it builds a fixed frame of header, scrollable content area and four-tab bar, and fills
 * the content area for the selected tab. onResume re-applies protection steps and redraws the
 * current tab, so the status rows reflect the current state whenever the screen returns. Tab
 * clicks come back through MainClickListener with the tab index, and status-row and menu actions
 * through MainMenuListener with a numeric code.
 */
package net.fenvotro.paknazar;

import app.guard.support.ActionRunnable;
import app.guard.support.GuardUtils;
import app.guard.support.MainClickListener;
import app.guard.support.MainMenuListener;
import app.guard.support.TextItem;
import app.guard.support.Verse;
import app.guard.support.VerseGroup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * These values double as indexes into tabViews and tabNames. showTab treats any value other
     * than 0 to 2 as Steps.
     */
    public static final int TAB_HOME = 0;
    private static final int TAB_QURAN = 1;
    private static final int TAB_SCIENCE = 2;
    private static final int TAB_STEPS = 3;

    /**
     * Kept across onResume calls, so returning to the screen redraws the same tab.
     */
    public int currentTab = TAB_HOME;
    /**
     * Stays null when onCreate redirected to setup, and onResume relies on that to skip its work.
     */
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    public final TextView[] tabViews = new TextView[4];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before setup is finished this activity builds no views, so later callbacks must not
        // assume they exist.
        if (!getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getBoolean("setupDone", false)) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }

        // Must run before any tab is built, because the tabs read fonts, verse groups, verses,
        // science and steps from GuardUtils.
        GuardUtils.loadFonts(this);
        GuardUtils.loadContent(this);

        LinearLayout root = GuardUtils.newVerticalLayout(this);
        root.setBackgroundColor(0xFFF7F3EA);

        LinearLayout header = GuardUtils.newVerticalLayout(this);
        header.setBackgroundColor(0xFF0D3A2D);
        header.setPadding(GuardUtils.dpToPx(this, 18), GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 18), GuardUtils.dpToPx(this, 10));
        TextView title = GuardUtils.newRightAlignedText(this, "پاک نظر", 30, 0xFFF3E2B5);
        title.setGravity(Gravity.CENTER);
        header.addView(title);
        TextView sub = GuardUtils.newTextView(this, "PAK NAZAR  ·  guard your gaze", 11, 0xFFD6B97F);
        sub.setGravity(Gravity.CENTER);
        sub.setLetterSpacing(0.15f);
        header.addView(sub);
        root.addView(header);

        scrollView = new ScrollView(this);
        contentLayout = GuardUtils.newVerticalLayout(this);
        contentLayout.setPadding(0, GuardUtils.dpToPx(this, 6), 0, GuardUtils.dpToPx(this, 20));
        scrollView.addView(contentLayout);
        // Height 0 with weight 1 lets the scroll area take all the space left between the header
        // and the tab bar.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setBackgroundColor(0xFF0B2E24);
        String[][] tabNames = {{"گھر", "Home"}, {"قرآن", "Quran"}, {"سائنس", "Science"}, {"اقدامات", "Steps"}};
        // The index i passed to MainClickListener is the tab number, matching the TAB constants.
        for (int i = 0; i < 4; i++) {
            TextView tab = GuardUtils.newRightAlignedText(this, tabNames[i][0], 16, 0xFFD6B97F);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, GuardUtils.dpToPx(this, 4), 0, GuardUtils.dpToPx(this, 8));
            tab.setOnClickListener(new MainClickListener(this, i));
            tabViews[i] = tab;
            // Equal weights with zero width split the bar into four tabs of equal width.
            tabBar.addView(tab, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabBar);

        setContentView(root);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Skipped when onCreate redirected to setup and built nothing.
        if (contentLayout == null) return;

        // Strong protection is applied only for a device-owner app that has protection on and has
        // not yet set strongApplied.
        if (getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(getPackageName())
                && getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getBoolean("protectionOn", false)
                && !getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getBoolean("strongApplied", false)) {
            GuardUtils.enforceStrongProtection(this);
        }
        // Same repair-and-restart step the guard service uses, so the VPN is restored each time
        // this screen resumes.
        if (GuardUtils.needsProtectionRepair(this)) DnsVpnService.startVpnService(this);

        showTab(currentTab);

        // Posted with a 900 ms delay, so it runs after the tab has been drawn. Code 1 selects
        // which ActionRunnable behaviour runs.
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 1), 900);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with RESULT_OK turns protection on and starts the VPN. Any other
        // result leaves protection unchanged.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            GuardUtils.setProtectionOn(this, true);
            DnsVpnService.startVpnService(this);
        }
    }

    /**
     * Recolours the tab bar, clears the content area and rebuilds it. Views are not cached, so
     * each call creates them anew.
     */
    public final void showTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < 4; i++) {
            tabViews[i].setTextColor(i == tab ? Color.WHITE : 0xFFD6B97F);
            tabViews[i].setBackgroundColor(i == tab ? 0xFF0D3A2D : Color.TRANSPARENT);
        }
        contentLayout.removeAllViews();

        if (tab == TAB_HOME) buildHomeTab();
        else if (tab == TAB_QURAN) {
            TextView intro = GuardUtils.newRightAlignedText(this, "بے حیائی، نظر کی حفاظت، توبہ اور امید کے بارے میں قرآنِ مجید کی آیات", 15, 0xFF6B7A72);
            intro.setPadding(GuardUtils.dpToPx(this, 18), GuardUtils.dpToPx(this, 8), GuardUtils.dpToPx(this, 18), 0);
            contentLayout.addView(intro);
            // idx counts verses across all groups, so card colours cycle through the four palette
            // entries continuously instead of restarting per group. For example, after three
            // verses in the first group, the first verse of the second group gets palette index 3.
            int idx = 0;
            for (VerseGroup g : GuardUtils.groups) {
                contentLayout.addView(GuardUtils.buildHeader(this, g.titleUr, g.titleEn));
                for (Verse v : g.verses) {
                    contentLayout.addView(GuardUtils.buildVerseCard(this, v, GuardUtils.CARD_COLORS[idx % 4]));
                    idx++;
                }
            }
            TextView src = GuardUtils.newTextView(this, GuardUtils.credits, 11, 0xFF6B7A72);
            src.setGravity(Gravity.CENTER);
            src.setPadding(GuardUtils.dpToPx(this, 18), GuardUtils.dpToPx(this, 8), GuardUtils.dpToPx(this, 18), 0);
            contentLayout.addView(src);
        }
        else if (tab == TAB_SCIENCE) addSection(GuardUtils.science, "سائنس کیا کہتی ہے؟", "How the habit forms in the brain");
        else addSection(GuardUtils.steps, "عملی اقدامات", "Practical steps to quit");
        // Resets the scroll position, so a newly shown tab starts at its top.
        scrollView.scrollTo(0, 0);
    }

    private void buildHomeTab() {
        LinearLayout status = GuardUtils.buildCard(this, Color.WHITE);
        status.addView(GuardUtils.newRightAlignedText(this, "حفاظت کی صورتحال", 19, 0xFF0D3A2D));
        // The filter counts as on when the own VPN service is running, or when some VPN is active
        // and Private DNS is filtering.
        boolean filterOn = DnsVpnService.running || (GuardUtils.isVpnActive(this) && GuardUtils.isPrivateDnsFiltered(this));
        // Listener codes 1 to 5 each pair with one status row. addStatusRow shows their button
        // only when the row is not done.
        addStatusRow(status, "فحش سائٹس کی بندش", "Adult-site filter", filterOn, new MainMenuListener(this, 1));
        addStatusRow(status, "حفاظتی نگران", "Guard (Accessibility)", GuardUtils.isAccessibilityServiceEnabled(this), new MainMenuListener(this, 2));
        addStatusRow(status, "ان انسٹال سے حفاظت", "Device admin", getSystemService(DevicePolicyManager.class)
                .isAdminActive(GuardUtils.adminComponent(this)), new MainMenuListener(this, 3));
        addStatusRow(status, "مضبوط لاک (اختیاری)", "Strong lock · Device Owner",
                getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(getPackageName()), new MainMenuListener(this, 4));
        addStatusRow(status, "دوسرے VPN کی اجازت", "Allow other VPNs · Private DNS filter",
                GuardUtils.isFilterHost(GuardUtils.currentPrivateDnsHost(this)), new MainMenuListener(this, 5));
        if (GuardUtils.isVpnActive(this) && GuardUtils.isPrivateDnsFiltered(this)) {
            status.addView(GuardUtils.newRightAlignedText(this, "آپ کا دوسرا VPN چل رہا ہے — فلٹر Private DNS کے ذریعے اس میں بھی کام کر رہا ہے۔", 14, 0xFF2E8B57));
        }
        // The warning appears only when a Private DNS host is set and it is not a filter host. A
        // null host means none is set.
        String alien = GuardUtils.currentPrivateDnsHost(this);
        if (alien != null && !GuardUtils.isFilterHost(alien)) {
            status.addView(GuardUtils.newRightAlignedText(this, "انتباہ: فون میں «Private DNS» (" + GuardUtils.currentPrivateDnsHost(this)
                    + ") لگا ہوا ہے جو بندش کو کمزور کر سکتا ہے۔ اسے adult-filter-dns.cleanbrowsing.org کر دیں۔", 14, 0xFFC0392B));
        }
        contentLayout.addView(status);

        ViewGroup streak = GuardUtils.buildCard(this, 0xFF0D3A2D);
        // With no saved start time the current time is used, so the count shows 0. Integer
        // division rounds down, so 47 hours gives 1 day.
        long start = getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getLong("streakStart", System.currentTimeMillis());
        long days = (System.currentTimeMillis() - start) / (1000L * 60 * 60 * 24);
        TextView dayNum = GuardUtils.newTextView(this, String.valueOf(days), 54, 0xFFF3E2B5);
        dayNum.setGravity(Gravity.CENTER);
        dayNum.setTypeface(Typeface.SERIF, Typeface.BOLD);
        streak.addView(dayNum);
        // The label differs only when days equals exactly 1.
        TextView dayLabel = GuardUtils.newRightAlignedText(this, (days == 1 ? "دن — پاکیزگی کا سفر" : "دن — پاکیزگی کا سفر جاری ہے"), 17, 0xFFD6B97F);
        dayLabel.setGravity(Gravity.CENTER);
        streak.addView(dayLabel);
        TextView reset = GuardUtils.newRightAlignedText(this, "پھسل گئے؟ مایوس نہ ہوں — نئے سرے سے شروع کریں", 13, 0xCCFFFFFF);
        reset.setGravity(Gravity.CENTER);
        reset.setOnClickListener(new MainMenuListener(this, 6));
        streak.addView(reset);
        contentLayout.addView(streak);

        LinearLayout craveRow = GuardUtils.newVerticalLayout(this);
        craveRow.setPadding(GuardUtils.dpToPx(this, 14), GuardUtils.dpToPx(this, 4), GuardUtils.dpToPx(this, 14), GuardUtils.dpToPx(this, 4));
        craveRow.addView(GuardUtils.buildClickableRow(this, "خواہش ہو رہی ہے؟ یہاں دبائیں", "Feeling the urge? Tap here", 0xFFC0392B, Color.WHITE, new MainMenuListener(this, 7)));
        contentLayout.addView(craveRow);

        contentLayout.addView(GuardUtils.buildHeader(this, "آج کی آیت", null));
        // The day of the year modulo the list size picks the verse; day 45 with 30 verses gives
        // index 15. The same day number modulo 4 picks the card colour.
        Verse votd = GuardUtils.verses.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % GuardUtils.verses.size());
        contentLayout.addView(GuardUtils.buildVerseCard(this, votd, GuardUtils.CARD_COLORS[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 4]));

        ViewGroup more = GuardUtils.buildCard(this, Color.WHITE);
        more.addView(GuardUtils.buildClickableRow(this, "PIN سے کھولیں", "Unlock with PIN (changes / remove)", 0xFF0D3A2D, Color.WHITE, new MainMenuListener(this, 8)));
        more.addView(GuardUtils.buildClickableRow(this, "ویب سائٹ دیکھیں", "paknazar.example/pak-nazar", 0xFFD6B97F, 0xFF0B2E24, new MainMenuListener(this, 0)));
        TextView credit = GuardUtils.newRightAlignedText(this, "تیار کردہ: احمد کریم · نمونہ", 13, 0xFF6B7A72);
        credit.setGravity(Gravity.CENTER);
        more.addView(credit);
        TextView attribution = GuardUtils.newTextView(this, GuardUtils.credits + " · Fonts: Amiri Quran, Noto Nastaliq Urdu (SIL OFL) · Filter: CleanBrowsing, Cloudflare for Families", 10, 0xFF6B7A72);
        attribution.setGravity(Gravity.CENTER);
        more.addView(attribution);
        contentLayout.addView(more);
    }

    /**
     * Builds one row: a round green ✓ or red ✗ mark, an action button only when done is false, and
     * the Urdu title above the English subtitle in the remaining width.
     */
    public final void addStatusRow(LinearLayout layout, String title, String sub, boolean done, View.OnClickListener onAction) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, GuardUtils.dpToPx(this, 6), 0, GuardUtils.dpToPx(this, 2));
        TextView mark = GuardUtils.newTextView(this, done ? "✓" : "✗", 18, Color.WHITE);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(GuardUtils.roundedBackground(done ? 0xFF2E8B57 : 0xFFC0392B, GuardUtils.dpToPx(this, 16)));
        row.addView(mark, new LinearLayout.LayoutParams(GuardUtils.dpToPx(this, 32), GuardUtils.dpToPx(this, 32)));
        if (!done) {
            TextView btn = GuardUtils.newRightAlignedText(this, "آن کریں", 13, Color.WHITE);
            btn.setGravity(Gravity.CENTER);
            btn.setBackground(GuardUtils.roundedBackground(0xFF0D3A2D, GuardUtils.dpToPx(this, 14)));
            btn.setPadding(GuardUtils.dpToPx(this, 12), 0, GuardUtils.dpToPx(this, 12), GuardUtils.dpToPx(this, 2));
            btn.setOnClickListener(onAction);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.setMargins(GuardUtils.dpToPx(this, 8), 0, 0, 0);
            row.addView(btn, bp);
        }
        LinearLayout texts = GuardUtils.newVerticalLayout(this);
        texts.addView(GuardUtils.newRightAlignedText(this, title, 16, 0xFF1F2A25));
        TextView subView = GuardUtils.newTextView(this, sub, 11, 0xFF6B7A72);
        subView.setGravity(Gravity.RIGHT);
        texts.addView(subView);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(row);
    }

    /**
     * Appends a header, then one card per item. Each card's numbered badge starts at 1, and its
     * colour cycles through the four palette colours; for example, the fifth item shows 5 on
     * CARD_COLORS[0].
     */
    public final void addSection(List<TextItem> items, String urdu, String english) {
        contentLayout.addView(GuardUtils.buildHeader(this, urdu, english));
        int idx = 0;
        for (TextItem it : items) {
            ViewGroup card = GuardUtils.buildCard(this, Color.WHITE);
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(GuardUtils.newRightAlignedText(this, it.titleUr, 18, 0xFF0D3A2D),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView badge = GuardUtils.newTextView(this, String.valueOf(idx + 1), 15, 0xFF0B2E24);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(GuardUtils.roundedBackground(GuardUtils.CARD_COLORS[idx % 4],
                    GuardUtils.dpToPx(this, 15)));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    GuardUtils.dpToPx(this, 30), GuardUtils.dpToPx(this, 30));
            bp.setMargins(GuardUtils.dpToPx(this, 10), 0, 0, 0);
            titleRow.addView(badge, bp);
            card.addView(titleRow);
            card.addView(GuardUtils.newRightAlignedText(this, it.textUr, 15, 0xFF1F2A25));
            // The English text is optional, and a null or empty value adds no view.
            if (it.textEn != null && !it.textEn.isEmpty()) {
                card.addView(GuardUtils.newTextView(this, it.textEn, 12, 0xFF6B7A72));
            }
            contentLayout.addView(card);
            idx++;
        }
    }

}
