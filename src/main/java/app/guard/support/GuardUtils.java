/*
 * Static helpers shared by the app's screens and services. loadContent parses the content.json
 * asset once into static lists (groups, a flat verses list, science, steps, credits) that screens
 * read afterward, and loadFonts caches two typefaces used by the text builders; both must run
 * before the UI builders rely on that state. The view builders compose upward: dpToPx and
 * roundedBackground feed newTextView, newRightAlignedText and buildCard, which buildVerseCard and
 * buildClickableRow assemble. Preference writers and checks share the private "paknazar"
 * preferences file, the network checks combine into needsProtectionRepair, and
 * enforceStrongProtection applies device-owner policy, partly through PolicyHelper.
 */
package app.guard.support;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import net.fenvotro.paknazar.AdminReceiver;
import net.fenvotro.paknazar.DnsVpnService;
import net.fenvotro.paknazar.GuardService;
import net.fenvotro.paknazar.MainActivity;
import net.fenvotro.paknazar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: device policy, network checks, content loading and UI builders.
 */
public abstract class GuardUtils {

    /** True while a temporary unlock is still in effect. */
    public static boolean isUnlocked(ContextWrapper ctx) {
        // Reads the shared "paknazar" file; unlockedUntil is an epoch-millisecond deadline, and a
        // missing key defaults to 0, which any current time exceeds, so an absent value means
        // locked.
        SharedPreferences p = ctx.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE);
        return System.currentTimeMillis() < p.getLong("unlockedUntil", 0);
    }

    // ── shared Urdu font (loaded once) ─────────────────────────────────
    public static Typeface urduFont;
    /**
     * Null until loadFonts runs, and always set in the same step as urduFont.
     */
    public static Typeface arabicFont;

    public static void loadFonts(Activity a) {
        // guard: load only once across activities
        if (urduFont == null) {
            // Only urduFont is tested, so both fonts load together on the first call and later
            // calls from any Activity reuse the static fields.
            urduFont = a.getResources().getFont(R.font.noto_nastaliq);
            arabicFont = a.getResources().getFont(R.font.amiri_quran);
        }
    }

    public static final int[] CARD_COLORS = {-269330, -266044, -2297388, -2364678};

    // ── content store, loaded once from assets/content.json ────────────
    public static ArrayList<VerseGroup> groups;
    /**
     * Holds every verse of every group in file order; these are the same Verse objects stored in
     * each group's list, so a change to one shows in both.
     */
    public static ArrayList<Verse> verses;     // flat list of all verses
    public static ArrayList<TextItem> science;
    public static ArrayList<TextItem> steps;      // ordered setup steps
    /**
     * Empty string rather than null when the key is absent, because optString is used.
     */
    public static String credits;

    /** Reads assets/content.json and fills the groups/verses/science/steps/credits store. */
    public static synchronized void loadContent(Activity a) {
        // A non-null groups list serves as the loaded flag, and the synchronized method keeps
        // concurrent first calls from parsing twice.
        if (groups != null) return;
        try (InputStream in = a.getAssets().open("content.json")) {
            // The buffer is sized from available(), and the loop keeps reading until it is full
            // because a single read may return fewer bytes; a read of 0 or -1 ends it early.
            byte[] buffer = new byte[in.available()];
            int offset = 0;
            while (offset < buffer.length) {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            // Decoded as UTF-8 so the Urdu and Arabic text is kept intact.
            JSONObject json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            groups = new ArrayList<>();
            verses = new ArrayList<>();
            // getJSONArray and getString throw on a missing key, so each group title and every
            // verse field is required.
            JSONArray gs = json.getJSONArray("groups");
            for (int i = 0; i < gs.length(); i++) {
                JSONObject g = gs.getJSONObject(i);
                VerseGroup group = new VerseGroup();
                group.verses = new ArrayList<>();
                group.titleUr = g.getString("title_ur");
                group.titleEn = g.getString("title_en");
                JSONArray vs = g.getJSONArray("verses");
                for (int j = 0; j < vs.length(); j++) {
                    JSONObject v = vs.getJSONObject(j);
                    Verse verse = new Verse();
                    verse.ref = v.getString("ref");
                    verse.textAr = v.getString("ar");
                    verse.textUr = v.getString("ur");
                    verse.surahUr = v.getString("surah_ur");
                    group.verses.add(verse);
                    // Added to both lists, so the flat list follows group order: two verses in the
                    // first group and one in the second give flat indices 0, 1 and 2.
                    verses.add(verse);
                }
                groups.add(group);
            }
            // Science notes and setup steps share the parseItems format, and steps keep their
            // array order.
            science = parseItems(json.getJSONArray("science"));
            steps = parseItems(json.getJSONArray("steps"));
            credits = json.optString("credits");
        } catch (Exception e) {
            // Any I/O or JSON failure is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds one TextItem per array element in array order; an empty array yields an empty list.
     */
    public static ArrayList<TextItem> parseItems(JSONArray arr) throws JSONException {
        ArrayList<TextItem> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            TextItem item = new TextItem();
            // title_ur and ur are required and throw JSONException when absent.
            item.titleUr = j.getString("title_ur");
            j.optString("title_en", null);
            item.textUr = j.getString("ur");
            // The explicit null default leaves textEn null, not empty, when en is missing.
            item.textEn = j.optString("en", null);
            list.add(item);
        }
        return list;
    }

    // ── DPM / setup helpers ────────────────────────────────────────────
    public static DevicePolicyManager getDevicePolicyManager(Context c) {
        return c.getSystemService(DevicePolicyManager.class);
    }

    public static boolean isAccessibilityServiceEnabled(Activity a) {
        // The setting holds colon-separated component names of enabled services, and is empty or
        // null when none are on.
        String enabled = Settings.Secure.getString(
                a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) return false;
        // Entries may be in full or short (package/.Class) form, so both flattenings of
        // GuardService are compared, ignoring case.
        String full = new ComponentName(a, GuardService.class).flattenToString();
        String shortName = new ComponentName(a, GuardService.class).flattenToShortString();
        for (String s : enabled.split(":")) {
            if (s.equalsIgnoreCase(full) || s.equalsIgnoreCase(shortName)) return true;
        }
        return false;
    }

    // ── shared tiny UI helpers ─────────────────────────────────────────

    /** Converts dp to pixels for the device. */
    public static int dpToPx(Context c, float dp) {
        // Rounds to the nearest pixel: 18 dp at density 2.75 is 49.5, which rounds to 50.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The one-argument setTextSize takes sp, and the 1.15 multiplier adds 15% line spacing.
     */
    public static TextView newTextView(Context c, String text, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    public static TextView newRightAlignedText(Context c, String text, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        // Uses the cached urduFont, so loadFonts should have run; the text is forced right-to-left
        // and right-aligned.
        t.setTypeface(urduFont);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setGravity(Gravity.RIGHT);
        t.setLineSpacing(0, 1.25f);
        // Padding is 2 dp above and 4 dp below, converted for the device density.
        t.setPadding(0, dpToPx(c, 2), 0, dpToPx(c, 4));
        return t;
    }

    public static LinearLayout newVerticalLayout(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Builds a card container: rounded background + standard outer margins. */
    public static LinearLayout buildCard(Context c, int bgColor) {
        LinearLayout card = newVerticalLayout(c);
        card.setBackground(roundedBackground(bgColor, dpToPx(c, 18)));
        card.setPadding(dpToPx(c, 18), dpToPx(c, 14), dpToPx(c, 18), dpToPx(c, 16));
        card.setElevation(dpToPx(c, 2));
        // The card spans the parent's width and fits its content's height; 7 dp top and bottom
        // margins leave 14 dp between stacked cards.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dpToPx(c, 14), dpToPx(c, 7), dpToPx(c, 14), dpToPx(c, 7));
        card.setLayoutParams(p);
        return card;
    }

    /** Ripple-clickable button with an Urdu heading and a small hint line below. */
    public static LinearLayout buildClickableRow(Context c, String headingUr, String hintEn, int accent, int bgColor, android.view.View.OnClickListener listener) {
        LinearLayout row = newVerticalLayout(c);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dpToPx(c, 16), dpToPx(c, 6), dpToPx(c, 16), dpToPx(c, 8));
        // The ripple's content is an accent-coloured pill with a 28 dp radius; with a null mask,
        // the ripple is bounded by that content drawable.
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), // white ripple highlight
                roundedBackground(accent, dpToPx(c, 28)),
                null
        ));
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(listener);

        // Both texts use bgColor as their text colour, so they show in the page colour over the
        // accent fill; the heading's right gravity is overridden to centred.
        TextView title = newRightAlignedText(c, headingUr, 17, bgColor);
        title.setGravity(Gravity.CENTER);
        row.addView(title);

        TextView hint = newTextView(c, hintEn, 11, bgColor);
        hint.setGravity(Gravity.CENTER);
        hint.setAlpha(0.85f);
        row.addView(hint);

        // Full width, with 6 dp above and 4 dp below and no side margins.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dpToPx(c, 6), 0, dpToPx(c, 4));
        row.setLayoutParams(p);
        return row;
    }

    // ── verse card: Arabic text, Urdu translation and reference ────────
    public static LinearLayout buildVerseCard(Activity a, Verse verse, int teal) {
        // A white card from buildCard; the teal argument tints only the inner Arabic pane.
        LinearLayout card = buildCard(a, Color.WHITE);

        // Tinted pane holding the Arabic text
        LinearLayout arabicPane = newVerticalLayout(a);
        arabicPane.setBackground(roundedBackground(teal, dpToPx(a, 12)));
        arabicPane.setPadding(
                dpToPx(a, 12), dpToPx(a, 4), dpToPx(a, 12), dpToPx(a, 4));

        // Arabic uses arabicFont and 1.45 line spacing, replacing newTextView's default of 1.15.
        TextView ar = newTextView(a, verse.textAr, 23, 0xFF1F2A25);
        ar.setTypeface(arabicFont);
        ar.setTextDirection(View.TEXT_DIRECTION_RTL);
        ar.setGravity(Gravity.RIGHT);
        ar.setLineSpacing(0, 1.45f);
        ar.setPadding(0, dpToPx(a, 6), 0, dpToPx(a, 6));
        arabicPane.addView(ar);
        card.addView(arabicPane);

        // Urdu translation
        TextView ur = newRightAlignedText(a, verse.textUr, 16, 0xFF1F2A25);
        // Replaces newRightAlignedText's padding to leave 10 dp below the Arabic pane.
        ur.setPadding(0, dpToPx(a, 10), 0, dpToPx(a, 2));
        card.addView(ur);

        // Surah + Ayah bracket reference
        TextView ref = newRightAlignedText(a,
                "\ufd3f " + verse.surahUr + "\u060c \u0622\u06cc\u062a " + verse.ref.split(":")[1] + " \ufd3e",
                13, 0xFFB08A3E);
        // Gravity is flipped to LEFT after the RTL setup. The reference text needs ref in
        // surah:ayah form, since split(":")[1] takes the part after the colon: "2:255" gives
        // "255", and a ref without a colon throws ArrayIndexOutOfBoundsException while the card is
        // built.
        ref.setGravity(Gravity.LEFT);
        card.addView(ref);

        return card;
    }

    /** Header TextView; adds spacing after the text when a badge is given. */
    public static TextView buildHeader(MainActivity a, String line1, String badge) {
        // Size 21 with top padding only, replacing the helper's default padding.
        TextView t = newRightAlignedText(a, line1, 21, 0xFF0D3A2D);
        t.setPadding(dpToPx(a, 18), dpToPx(a, 14), dpToPx(a, 18), 0);
        // Only whether badge is null is checked; any non-null value, even an empty one, appends
        // the two spaces.
        if (badge != null) {
            t.append("  "); // visual space
        }
        return t;
    }

    /**
     * The radius is in pixels, so callers pass dpToPx values; cards, panes and ripple content
     * share this helper.
     */
    public static GradientDrawable roundedBackground(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    // ── shared preference writes ───────────────────────────────────────

    public static void saveTempPin(Context c, String otp) {
        SharedPreferences p = c.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE);
        // A null otp removes the key rather than storing null; apply() commits the write
        // asynchronously.
        if (otp == null) p.edit().remove("tempPin").apply();
        else p.edit().putString("tempPin", otp).apply();
    }


    public static void saveLockout(Context c, int fails, long until) {
        // Count and deadline go in one edit so they change together.
        c.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit()
                .putInt("failCount", fails).putLong("lockoutUntil", until).apply();
    }

    public static void setProtectionOn(Context c, boolean on) {
        // Read back by needsProtectionRepair, which treats a missing key as off.
        c.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE)
                .edit().putBoolean("protectionOn", on).apply();
    }

    // ── Private DNS / VPN filter: status / repair / strong protection ──

    // Private DNS hosts that count as a family filter.
    public static final String[] FILTER_DNS_HOSTS = {
        "adult-filter-dns.cleanbrowsing.org",
        "family-filter-dns.cleanbrowsing.org",
        "family.cloudflare-dns.com",
    };

    public static boolean isFilterHost(String host) {
        if (host == null) return false;
        // Trimmed and lower-cased with Locale.ROOT, so surrounding spaces or upper case still
        // match, but only exact names count, not subdomains; null gives false.
        String h = host.trim().toLowerCase(Locale.ROOT);
        for (String p : FILTER_DNS_HOSTS) if (h.equals(p)) return true;
        return false;
    }

    /** True if another VPN (not our filter, which is excluded from its own check) is active. */
    public static boolean isVpnActive(Context c) {
        if (DnsVpnService.running) return false; // our own filter doesn't count
        try {
            android.net.ConnectivityManager cm =
                    c.getSystemService(android.net.ConnectivityManager.class);
            // Returns true on the first network with a VPN transport; any exception is treated as
            // no VPN.
            for (android.net.Network n : cm.getAllNetworks()) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * True when every internet-capable network has a DNS filter provider
     * as its Private DNS, and there is at least one such network.
     */
    public static boolean isPrivateDnsFiltered(Context c) {
        // Private DNS exists only from Android 9 (P), so earlier versions always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try {
            android.net.ConnectivityManager cm =
                    c.getSystemService(android.net.ConnectivityManager.class);
            // Any network with internet access must use a configured filter
            int active = 0;
            for (android.net.Network n : cm.getAllNetworks()) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                // Networks without internet capability are skipped, but one internet network with
                // no Private DNS host or a different one makes the whole check false.
                if (caps == null || !caps.hasCapability(
                        android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                android.net.LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null || !isFilterHost(lp.getPrivateDnsServerName())) return false;
                // Wi-Fi with a filter host plus mobile data with none gives false, while Wi-Fi
                // alone with a filter host gives true.
                active++;
            }
            // Must have at least one network whose private DNS is the filter.
            return active > 0;
        } catch (Exception ignored) {
            // Errors count as not filtered.
            return false;
        }
    }

    /** The Private DNS hostname currently in effect on any network, or null. */
    public static String currentPrivateDnsHost(ContextWrapper wrapper) {
        // Returns the first host found in getAllNetworks order, whether or not it is a filter
        // host; null before Android 9, when no network has one, or on error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        try {
            android.net.ConnectivityManager cm =
                    wrapper.getSystemService(android.net.ConnectivityManager.class);
            for (android.net.Network n : cm.getAllNetworks()) {
                android.net.LinkProperties lp = cm.getLinkProperties(n);
                if (lp != null && lp.getPrivateDnsServerName() != null) {
                    return lp.getPrivateDnsServerName();
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * True when protection is on but neither our VPN nor a filtered
     * Private DNS behind another VPN is in place.
     */
    public static boolean needsProtectionRepair(Context c) {
        SharedPreferences p = c.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE);
        // A missing protectionOn counts as off, so nothing needs repair.
        if (!p.getBoolean("protectionOn", false)) return false;
        if (DnsVpnService.running) return false;              // our VPN is up
        // Both checks must hold: another VPN with unfiltered DNS, or filtered DNS with no VPN,
        // still returns true.
        if (isVpnActive(c) && isPrivateDnsFiltered(c)) return false; // someone else VPN but filtered still
        return true;
    }

    /** User restrictions applied as device owner. */
    public static final String[] USER_RESTRICTIONS = {
        UserManager.DISALLOW_SAFE_BOOT,      // no booting into safe mode
        UserManager.DISALLOW_FACTORY_RESET,  // can't wipe our control
        UserManager.DISALLOW_ADD_USER,       // can't spin up a clean profile
    };

    /**
     * The admin receiver component that every DevicePolicyManager call in enforceStrongProtection
     * acts on.
     */
    public static ComponentName adminComponent(Context c) {
        return new ComponentName(c, AdminReceiver.class);
    }

    /**
     * Applies device-owner enforcement. Only acts if we are device owner.
     */
    public static void enforceStrongProtection(Context c) {
        // Device ownership gates everything; without it nothing is applied and strongApplied is
        // not written.
        if (!getDevicePolicyManager(c).isDeviceOwnerApp(c.getPackageName())) return; // only when we own the device
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        ComponentName admin = adminComponent(c);
        // Each call is wrapped on its own so one refusal does not stop the rest.
        try { dpm.setUninstallBlocked(admin, c.getPackageName(), true); } catch (Exception ignored) { }
        for (String r : USER_RESTRICTIONS) {
            try { dpm.addUserRestriction(admin, r); } catch (Exception ignored) { }
        }
        // From Android 10 (Q) the filter is a global Private DNS host: the restriction is cleared,
        // the host set, then the restriction re-added so the user cannot change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Lift the private-DNS lock so the family filter DNS can be applied.
            try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS); } catch (Exception ignored) { }
            try { PolicyHelper.setDnsFilterHost(dpm, admin); } catch (Exception ignored) { }
            try { dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS); } catch (Exception ignored) { }
            // Allow VPN configuration again and turn off our always-on VPN
            try { dpm.clearUserRestriction(admin, "no_config_vpn"); } catch (Exception ignored) { }
            try {
                // The always-on VPN is switched off only when this app holds it, leaving another
                // app's always-on VPN alone.
                if (c.getPackageName().equals(dpm.getAlwaysOnVpnPackage(admin))) {
                    dpm.setAlwaysOnVpnPackage(admin, null, false);
                }
            } catch (Exception ignored) { }
        } else {
            // Before Q, filtering relies on this app's VPN: VPN configuration is locked and the
            // app set as the always-on VPN, with true enabling lockdown mode, which blocks traffic
            // while the VPN is down.
            try { dpm.addUserRestriction(admin, "no_config_vpn"); } catch (Exception ignored) { }
            try { dpm.setAlwaysOnVpnPackage(admin, c.getPackageName(), true); } catch (Exception ignored) { }
        }
        // Written only when the device-owner check passed; failures of individual calls above are
        // not reflected.
        c.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE)
                .edit().putBoolean("strongApplied", true).apply();
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        // Big-endian 16-bit read, where masking with 0xff stops sign extension: bytes 0x12 and
        // 0xAB give 0x12AB rather than a negative value.
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

}
