/*
 * Shows a screen whose contents are rebuilt each time it resumes, based on the launching intent
 * and on values stored in the private "paknazar" shared preferences. onCreate creates only the
 * scrolling shell. rebuildContent clears it and adds three parts in order: an optional card
 * explaining why something was blocked, then either the controls for an active unlock or the PIN
 * entry, which is replaced by a lockout notice while "lockoutUntil" lies in the future.
 * onNewIntent swaps the stored intent so the next rebuild reads the new extras. A result for
 * request code 30 starts the VPN service and closes the screen.
 */
package net.fenvotro.paknazar;

import app.guard.support.GuardUtils;
import app.guard.support.MenuClickListener;
import app.guard.support.PinClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

/**
 * Shows why an action was blocked and then either the controls for an active unlock or the PIN
 * entry (with the lockout message when too many wrong PINs were entered).
 */
public class UnlockActivity extends Activity {
    /**
     * Kept as a field so rebuildContent can empty and refill the same container on every resume.
     */
    public LinearLayout contentLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GuardUtils.loadFonts(this);
        GuardUtils.loadContent(this);

        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(0xFFF7F3EA);

        contentLayout = GuardUtils.newVerticalLayout(this);
        contentLayout.setPadding(GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 18),
                GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 30));
        root.addView(contentLayout);
        // No content is added here; the first fill happens in onResume, which always follows
        // onCreate.
        setContentView(root);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilding on every resume makes changes to the unlock state, the lockout time or the
        // intent show up when the user comes back to this screen.
        rebuildContent();
    }

    @Override
    public final void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first launch intent, and the
        // rebuild that onResume triggers would show stale "blocked" and "reason" extras.
        setIntent(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, is ignored and the screen
        // stays open.
        if (requestCode == 30 && resultCode == RESULT_OK) {
            DnsVpnService.startVpnService(this);
            finish();
        }
    }

    public final void rebuildContent() {
        // Clearing first stops views from piling up over repeated resumes.
        contentLayout.removeAllViews();

        TextView title = GuardUtils.newRightAlignedText(this, "پاک نظر", 30, 0xFF0D3A2D);
        title.setGravity(Gravity.CENTER);
        contentLayout.addView(title);

        // The reason section appears only when the intent marks the launch as blocked and no
        // unlock is active; while unlocked it is hidden even for a blocked launch.
        boolean showReason = getIntent().getBooleanExtra("blocked", false) && !GuardUtils.isUnlocked(this);
        if (showReason) {
            // A missing extra yields null, which matches none of "vpn", "dns" or "app" and so
            // falls through to the final generic branch.
            String reason = getIntent().getStringExtra("reason");
            ViewGroup reasonCard = GuardUtils.buildCard(this, 0xFFFBE3EE);
            if ("vpn".equals(reason)) {
                reasonCard.addView(GuardUtils.newRightAlignedText(this, "یہ VPN فلٹر کے بغیر چل رہا ہے", 20, 0xFFC0392B));
                reasonCard.addView(GuardUtils.newRightAlignedText(this,
                        "کسی اور VPN نے پاک نظر کا فلٹر روک دیا ہے۔ یا تو وہ VPN بند کر کے «حفاظت دوبارہ آن کریں» دبائیں، یا اگر آپ کو کام کے لیے VPN چاہیے تو فون کا Private DNS یہ لگا دیں: adult-filter-dns.cleanbrowsing.org — پھر فلٹر اس VPN کے اندر بھی کام کرے گا اور یہ اسکرین نہیں آئے گی۔",
                        15, 0xFF1F2A25));
            } else if ("dns".equals(reason)) {
                reasonCard.addView(GuardUtils.newRightAlignedText(this, "Private DNS بدلا گیا ہے", 20, 0xFFC0392B));
                reasonCard.addView(GuardUtils.newRightAlignedText(this,
                        "فون میں ایسا Private DNS لگا ہے جو فلٹر کو بائی پاس کر سکتا ہے (" + GuardUtils.currentPrivateDnsHost(this) + ")۔ "
                        + "سیٹنگز ← Private DNS میں اسے بدل کر یہ لکھیں: adult-filter-dns.cleanbrowsing.org",
                        15, 0xFF1F2A25));
            } else if ("app".equals(reason)) {
                reasonCard.addView(GuardUtils.newRightAlignedText(this, "یہ ایپ بند ہے", 20, 0xFFC0392B));
                reasonCard.addView(GuardUtils.newRightAlignedText(this,
                        "یہ ایپ (Tor، Psiphon یا بلٹ اِن VPN والا براؤزر) فلٹر کو بائی پاس کر سکتی ہے، اس لیے پاک نظر کے فعال رہتے یہ نہیں کھلے گی۔ عام براؤزر جیسے Chrome استعمال کریں۔",
                        15, 0xFF1F2A25));
            } else {
                reasonCard.addView(GuardUtils.newRightAlignedText(this, "یہ عمل محفوظ ہے", 20, 0xFFC0392B));
                reasonCard.addView(GuardUtils.newRightAlignedText(this,
                        "ایپ ہٹانے یا بند کرنے کے لیے اپنے بھروسہ مند دوست سے PIN لیں۔ اگر یہ کمزور لمحہ ہے تو ایک لمحہ رکیں اور یہ آیت پڑھیں:",
                        15, 0xFF1F2A25));
            }
            contentLayout.addView(reasonCard);

            // The Private DNS shortcut is offered for both "vpn" and "dns"; the extra row that
            // follows is offered for "vpn" only.
            if ("vpn".equals(reason) || "dns".equals(reason)) {
                LinearLayout quickFix = GuardUtils.newVerticalLayout(this);
                quickFix.setPadding(GuardUtils.dpToPx(this, 14), 0, GuardUtils.dpToPx(this, 14), 0);
                quickFix.addView(GuardUtils.buildClickableRow(this, "Private DNS سیٹ کریں",
                        "Copy adult-filter-dns.cleanbrowsing.org and open Settings",
                        0xFFB08A3E, 0xFF1B1408, new MenuClickListener(this, 0)));
                contentLayout.addView(quickFix);
            }

            if ("vpn".equals(reason)) {
                LinearLayout revokeRow = GuardUtils.newVerticalLayout(this);
                revokeRow.setPadding(GuardUtils.dpToPx(this, 14), 0, GuardUtils.dpToPx(this, 14), 0);
                revokeRow.addView(GuardUtils.buildClickableRow(this, "حفاظت دوبارہ آن کریں",
                        "Turn Pak Nazar back on",
                        0xFF0D3A2D, 0xFFFFFFFF, new MenuClickListener(this, 1)));
                contentLayout.addView(revokeRow);
            }

            // Random.nextInt throws for a bound of zero, so the verses list must not be empty
            // whenever this card is shown.
            contentLayout.addView(GuardUtils.buildVerseCard(this,
                    GuardUtils.verses.get(new Random().nextInt(GuardUtils.verses.size())), 0xFFFBF0C4));
        }

        if (GuardUtils.isUnlocked(this)) {
            long unlockedUntil = getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getLong("unlockedUntil", 0);
            // The value is rounded up by adding one whole minute, then kept at least 1. With
            // 90,000 ms left, 90000/60000 = 1, plus 1 gives 2. With an expiry 150,000 ms in the
            // past, the division gives -2, plus 1 gives -1, and Math.max turns that into 1.
            long minutesLeft = Math.max(1, (unlockedUntil - System.currentTimeMillis()) / 60000 + 1);
            ViewGroup countdownCard = GuardUtils.buildCard(this, 0xFFDCF1D4);
            countdownCard.addView(GuardUtils.newRightAlignedText(this, "کھل گیا — " + minutesLeft + " منٹ کے لیے", 19, 0xFF2E8B57));
            countdownCard.addView(GuardUtils.newRightAlignedText(this,
                    "اس دوران آپ سیٹنگز بدل سکتے ہیں۔ وقت ختم ہوتے ہی حفاظت خود دوبارہ لگ جائے گی۔",
                    15, 0xFF1F2A25));
            contentLayout.addView(countdownCard);

            LinearLayout row = GuardUtils.newVerticalLayout(this);
            row.setPadding(GuardUtils.dpToPx(this, 14), 0, GuardUtils.dpToPx(this, 14), 0);
            row.addView(GuardUtils.buildClickableRow(this, "ابھی دوبارہ لاک کریں",
                    "Lock again now", 0xFF0D3A2D, 0xFFFFFFFF, new MenuClickListener(this, 2)));
            row.addView(GuardUtils.buildClickableRow(this, "نیا PIN بنائیں",
                    "Make a new PIN (send it to your friend)", 0xFFD6B97F, 0xFF0B2E24, new MenuClickListener(this, 3)));
            row.addView(GuardUtils.buildClickableRow(this, "حفاظت مکمل ختم کریں",
                    "Remove protection completely", 0xFFC0392B, 0xFFFFFFFF, new MenuClickListener(this, 4)));
            contentLayout.addView(row);
            // The early return keeps the PIN card and back row from appearing while an unlock is
            // active.
            return;
        }

        ViewGroup pinCard = GuardUtils.buildCard(this, 0xFFFFFFFF);
        pinCard.addView(GuardUtils.newRightAlignedText(this, "PIN درج کریں", 19, 0xFF0D3A2D));

        long lockoutUntil = getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE).getLong("lockoutUntil", 0);
        long now = System.currentTimeMillis();
        if (lockoutUntil > now) {
            // This line runs only when the lockout time is in the future. 30,000 ms left shows 1
            // minute, and exactly 60,000 ms shows 2, because one minute is always added.
            long minutesLeft = (lockoutUntil - now) / 60000 + 1;
            pinCard.addView(GuardUtils.newRightAlignedText(this, "کئی بار غلط PIN۔ " + minutesLeft + " منٹ بعد دوبارہ کوشش کریں۔", 15, 0xFFC0392B));
            contentLayout.addView(pinCard);
            // During a lockout the card has no input field or unlock button, so no PIN can be
            // entered until a later rebuild after the lockout time has passed.
            return;
        }

        EditText pinInput = new EditText(this);
        pinInput.setHint("XXXX-XXXX-XXXX");
        // The visible-password variation, together with the no-suggestions flag, keeps the
        // keyboard from offering suggestions. The caps flag requests upper-case letters to match
        // the hint's pattern.
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pinInput.setGravity(Gravity.CENTER);
        pinInput.setTextSize(22);
        pinCard.addView(pinInput);

        // The listener is given the EditText itself, so the text is read when the row is tapped,
        // not when the screen is built.
        pinCard.addView(GuardUtils.buildClickableRow(this, "کھولیں", "Unlock", 0xFF0D3A2D, 0xFFFFFFFF,
                new PinClickListener(this, pinInput, 1)));
        contentLayout.addView(pinCard);

        LinearLayout backRow = GuardUtils.newVerticalLayout(this);
        backRow.setPadding(GuardUtils.dpToPx(this, 14), 0, GuardUtils.dpToPx(this, 14), 0);
        backRow.addView(GuardUtils.buildClickableRow(this, "واپس جائیں", "Back to safety", 0xFFD6B97F, 0xFF0B2E24,
                new MenuClickListener(this, 5)));
        contentLayout.addView(backRow);
    }
}
