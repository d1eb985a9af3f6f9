/*
 * The setup wizard. Its step is kept in the private "paknazar" preferences as "setupStep" and the
 * screen is rebuilt on every resume, so statuses are current when the user comes back from system
 * settings. Steps: 0 welcome, 1 the friend's PIN, 2 the DNS filter, 3 the accessibility guard,
 * 4 uninstall protection, 5 done. Buttons hand off to SetupClickListener, SetupChoiceListener and
 * PinClickListener by code. Opened with the "changePin" extra it starts at the PIN step.
 */
package net.fenvotro.paknazar;

import app.guard.support.GuardUtils;
import app.guard.support.PinClickListener;
import app.guard.support.PinHasher;
import app.guard.support.SetupChoiceListener;
import app.guard.support.SetupClickListener;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SetupActivity extends Activity {
    /**
     * PINs are drawn from these 36 characters, uppercase letters and digits, 12 at a time, giving
     * 36^12 possible PINs.
     */
    private static final String PIN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Set once the current PIN has been shared or copied; PinClickListener code 0 reads it. */
    public boolean shareSent;
    /**
     * This is true when the activity was opened with the "changePin" extra.
     */
    public boolean changePinMode;
    /**
     * The single vertical layout inside the ScrollView. renderStep clears it and fills it again
     * each time.
     */
    public LinearLayout contentLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GuardUtils.loadFonts(this);
        changePinMode = getIntent().getBooleanExtra("changePin", false);
        // The step is written before any rendering, so the first onResume already shows the PIN
        // step.
        if (changePinMode) prefs().edit().putInt("setupStep", 1).apply();

        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(0xFFF7F3EA);
        contentLayout = GuardUtils.newVerticalLayout(this);
        contentLayout.setPadding(GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 18),
                GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 30));
        root.addView(contentLayout);
        setContentView(root);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The whole screen is rebuilt here and not in onCreate, so statuses read again after each
        // return to the activity.
        renderStep();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same as MainActivity's request code 10: consent given turns protection on.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            GuardUtils.setProtectionOn(this, true);
            DnsVpnService.startVpnService(this);
            // The screen is drawn again so step statuses reflect the new protection state.
            renderStep();
        }
    }

    public final void goToStep(int step) {
        // The step is saved before rendering, since renderStep reads it back from preferences.
        prefs().edit().putInt("setupStep", step).apply();
        renderStep();
    }

    public final void renderStep() {
        contentLayout.removeAllViews();
        TextView title = GuardUtils.newRightAlignedText(this, "پاک نظر", 30, 0xFF0D3A2D);
        title.setGravity(Gravity.CENTER);
        contentLayout.addView(title);

        ViewGroup card = GuardUtils.buildCard(this, 0xFFFFFFFF);
        // A stored step outside 0-4 falls to the default branch and shows the finished screen.
        switch (prefs().getInt("setupStep", 0)) {
            case 0:
                addHeading(card, "خوش آمدید", "Welcome");
                card.addView(GuardUtils.newRightAlignedText(this,
                        "پاک نظر فحش سائٹس بند کرتا ہے اور خود کو ہٹانے سے روکتا ہے۔ اسے کھولنے کا PIN آپ کا بھروسہ مند دوست رکھے گا۔",
                        15, 0xFF1F2A25));
                card.addView(row("شروع کریں", "Start setup", new SetupClickListener(this, 1)));
                break;
            case 1:
                // Reusing the stored tempPin keeps the same PIN across resumes and re-renders.
                // Only when none is stored is a new one drawn, which also replaces the saved hash.
                String pin = prefs().getString("tempPin", null);
                if (pin == null) pin = newPin();
                // The PIN is split 4-4-4, so "ABCD1234WXYZ" shows as "ABCD-1234-WXYZ". The
                // listeners receive this dashed form, and a stored tempPin shorter than 8
                // characters would throw here.
                String shown = pin.substring(0, 4) + "-" + pin.substring(4, 8) + "-" + pin.substring(8);
                addHeading(card, "دوست کا PIN", "Your friend's PIN");
                card.addView(GuardUtils.newRightAlignedText(this,
                        "یہ PIN اپنے بھروسہ مند دوست کو بھیجیں اور خود یاد نہ رکھیں۔ حفاظت ہٹانے کے لیے یہی PIN چاہیے ہو گا۔",
                        15, 0xFF1F2A25));
                TextView pinView = GuardUtils.newTextView(this, shown, 26, 0xFF0D3A2D);
                pinView.setGravity(Gravity.CENTER);
                card.addView(pinView);
                card.addView(row("دوست کو بھیجیں", "Send to your friend", new SetupChoiceListener(this, shown, 0)));
                card.addView(row("کاپی کریں", "Copy the PIN", new SetupChoiceListener(this, shown, 1)));
                // A new checkbox is made on each render, so it starts unchecked again after every
                // resume.
                CheckBox sent = new CheckBox(this);
                sent.setText("PIN میرے دوست کے پاس ہے · My friend has the PIN");
                card.addView(sent);
                card.addView(row("آگے", "Continue", new PinClickListener(this, sent, 0)));
                break;
            case 2:
                addHeading(card, "فحش سائٹس کی بندش", "Adult-site filter");
                // Reads the static running flag of DnsVpnService, as set in this process.
                addStatus(card, DnsVpnService.running);
                card.addView(row("فلٹر آن کریں", "Turn on the filter (VPN)", new SetupClickListener(this, 4)));
                card.addView(row("آگے", "Next", new SetupClickListener(this, 5)));
                break;
            case 3:
                addHeading(card, "حفاظتی نگران", "Guard (Accessibility)");
                addStatus(card, GuardUtils.isAccessibilityServiceEnabled(this));
                card.addView(row("نگران آن کریں", "Open accessibility settings", new SetupClickListener(this, 6)));
                card.addView(row("پابند سیٹنگز کی اجازت", "App info: allow restricted settings", new SetupClickListener(this, 7)));
                card.addView(row("آگے", "Next", new SetupClickListener(this, 3)));
                break;
            case 4:
                addHeading(card, "ان انسٹال سے حفاظت", "Uninstall protection (Device admin)");
                // Uninstall protection counts as on only while this app's admin component is
                // active.
                addStatus(card, getSystemService(DevicePolicyManager.class).isAdminActive(GuardUtils.adminComponent(this)));
                card.addView(row("ایڈمن آن کریں", "Turn on device admin", new SetupClickListener(this, 0)));
                card.addView(row("آگے", "Next", new SetupClickListener(this, 8)));
                break;
            default:
                addHeading(card, "سب تیار ہے", "All set");
                card.addView(GuardUtils.newRightAlignedText(this,
                        "اللہ آپ کو ثابت قدم رکھے۔ خواہش ہو تو گھر کی اسکرین پر «یہاں دبائیں» دبائیں۔", 15, 0xFF1F2A25));
                card.addView(row("مکمل کریں", "Finish", new SetupClickListener(this, 2)));
                break;
        }
        contentLayout.addView(card);
    }

    /** Sends the text through the share sheet, or copies it when viaShareSheet is false. */
    public final void shareText(String text, boolean viaShareSheet) {
        // shareSent is set as soon as the chooser is launched or the clip is written. Whether the
        // user actually finished sending is not tracked.
        if (viaShareSheet) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text), "PIN"));
        } else {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("pin", text));
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
        }
        shareSent = true;
    }

    /**
     * Draws a new 12-character PIN and stores its salted hash, which replaces any earlier PIN, and
     * the PIN itself as tempPin until the step is confirmed.
     */
    private String newPin() {
        StringBuilder sb = new StringBuilder();
        // Each of the 12 characters is chosen by nextInt(36) from the shared PinHasher random
        // source.
        for (int i = 0; i < 12; i++) sb.append(PIN_CHARS.charAt(PinHasher.random.nextInt(PIN_CHARS.length())));
        String pin = sb.toString();
        // A fresh 16-byte salt goes with each PIN and is stored as Base64 without line breaks
        // beside the hash.
        byte[] salt = new byte[16];
        PinHasher.random.nextBytes(salt);
        prefs().edit().putString("pinHash", PinHasher.hashPin(pin, salt))
                .putString("pinSalt", Base64.encodeToString(salt, Base64.NO_WRAP)).apply();
        GuardUtils.saveTempPin(this, pin);
        // A new PIN has not been shared yet, so the flag is cleared and the PIN must be sent or
        // copied again.
        shareSent = false;
        return pin;
    }

    private SharedPreferences prefs() {
        // Uses the application context so every caller reaches the same "paknazar" file that the
        // tests read through Phone.prefs().
        return getApplicationContext().getSharedPreferences("paknazar", MODE_PRIVATE);
    }

    private void addHeading(ViewGroup card, String urdu, String english) {
        card.addView(GuardUtils.newRightAlignedText(this, urdu, 21, 0xFF0D3A2D));
        card.addView(GuardUtils.newTextView(this, english, 12, 0xFF6B7A72));
    }

    private void addStatus(ViewGroup card, boolean done) {
        // The status line shows a check mark and green text when done, or a cross and red text
        // otherwise.
        card.addView(GuardUtils.newRightAlignedText(this, done ? "✓ آن ہے · On" : "✗ ابھی بند ہے · Off", 16,
                done ? 0xFF2E8B57 : 0xFFC0392B));
    }

    private LinearLayout row(String urdu, String english, android.view.View.OnClickListener listener) {
        // Each row uses the same colours, so a step's buttons differ only in their text and
        // listener.
        return GuardUtils.buildClickableRow(this, urdu, english, 0xFF0D3A2D, 0xFFFFFFFF, listener);
    }
}
