/*
 * Handles the confirm button of the PIN setup flow and the PIN entry button of the unlock screen,
 * choosing the branch by the action number given at construction. The setup branch moves on only
 * once the PIN has been shared and the confirmation box is ticked. The unlock branch normalises
 * the typed PIN and hashes it with the stored salt through PinHasher. It then compares the result
 * with the stored hash, records failures and lockout times in the shared "paknazar" preferences
 * through GuardUtils, and rebuilds the unlock screen.
 */
package app.guard.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Locale;

public final class PinClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;
    /**
     * For action 0 this is a CheckBox and the activity a SetupActivity; for any other action it is
     * an EditText and the activity an UnlockActivity, otherwise the casts in onClick throw.
     */
    public final TextView view;

    public PinClickListener(Activity activity, TextView view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                net.fenvotro.paknazar.SetupActivity setupActivity = (net.fenvotro.paknazar.SetupActivity) activity;
                CheckBox checkBox = (CheckBox) view;
                // The share check comes before the checkbox check, so an unshared PIN is reported
                // even when the box is ticked.
                if (!setupActivity.shareSent) {
                    Toast.makeText(setupActivity, "پہلے PIN دوست کو بھیجیں", Toast.LENGTH_SHORT).show();
                } else if (!checkBox.isChecked()) {
                    Toast.makeText(setupActivity, "تصدیق کے خانے پر نشان لگائیں", Toast.LENGTH_SHORT).show();
                } else {
                    GuardUtils.saveTempPin(setupActivity, null);
                    if (setupActivity.changePinMode) {
                        Toast.makeText(setupActivity, "نیا PIN محفوظ ہو گیا", Toast.LENGTH_SHORT).show();
                    }
                    setupActivity.goToStep(2);
                }
                break;
            default:
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                EditText editText = (EditText) view;
                String pin = editText.getText().toString();
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences prefs = unlockActivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE);
                boolean lockedOut = false;
                boolean unlocked = false;
                // While now is before the stored lockoutUntil, the PIN is not checked at all and
                // the attempt does not raise the fail count; a missing key reads as 0, meaning no
                // lockout.
                if (currentTimeMillis >= prefs.getLong("lockoutUntil", 0L)) {
                    String salt = unlockActivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).getString("pinSalt", null);
                    String storedHash = unlockActivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).getString("pinHash", null);
                    // With no salt or hash saved, neither flag gets set and the user sees the
                    // wrong-PIN toast.
                    if (salt != null && storedHash != null) {
                        // Normalisation uppercases and drops everything outside A-Z and 0-9, so
                        // "ab-12 c" is hashed as "AB12C"; the salt is kept in preferences as
                        // Base64 text.
                        String hashPin = PinHasher.hashPin(pin != null ? pin.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "") : "", Base64.decode(salt, Base64.NO_WRAP));
                        // MessageDigest.isEqual compares the bytes in time that does not depend on
                        // where they first differ.
                        if (MessageDigest.isEqual(hashPin.getBytes(), storedHash.getBytes())) {
                            // A correct PIN resets both the fail count and the lockout to zero.
                            GuardUtils.saveLockout(unlockActivity, 0, 0L);
                            unlocked = true;
                        } else {
                            int failCount = unlockActivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).getInt("failCount", 0) + 1;
                            long lockoutUntil = 0;
                            // The first two failures only raise the count; lockoutUntil stays 0,
                            // which saveLockout stores, and the plain wrong-PIN toast is shown.
                            if (failCount >= 3) {
                                // lockout starts at 5 minutes, triples per further failure, capped at one day
                                lockoutUntil = currentTimeMillis + (long) Math.min(86400000.0d, Math.pow(3.0d, failCount - 3) * 300000);
                            }
                            // Worked example: failure 3 locks for 5 minutes, 4 for 15, 5 for 45, 8
                            // for 1215, and from failure 9 (3645 minutes) the one-day cap applies.
                            GuardUtils.saveLockout(unlockActivity, failCount, lockoutUntil);
                            if (lockoutUntil > 0) {
                                lockedOut = true;
                            }
                        }
                    }
                } else {
                    lockedOut = true;
                }
                if (unlocked) {
                    // A correct PIN opens an unlock window of 600000 ms, ten minutes, stored as
                    // unlockedUntil.
                    unlockActivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putLong("unlockedUntil", System.currentTimeMillis() + 600000).apply();
                    // The "blocked" extra is removed before rebuildContent, so the rebuild reads
                    // the intent without it.
                    unlockActivity.getIntent().removeExtra("blocked");
                    unlockActivity.rebuildContent();
                    return;
                } else {
                    // The lockout message covers both a lockout already running and a failure that has
                    // just started one.
                    Toast.makeText(unlockActivity, lockedOut ? "بہت زیادہ غلط کوششیں — کچھ دیر انتظار کریں" : "غلط PIN", Toast.LENGTH_LONG).show();
                    unlockActivity.rebuildContent();
                    return;
                }
        }
    }
}
