/*
 * Routes the buttons of the unlock screen and the close button of the SOS screen, chosen by the
 * action number given at construction. Actions 0 to 6 expect an UnlockActivity and any other
 * number an SosActivity, so a mismatched activity fails the cast. The unlock actions copy a
 * filtering DNS hostname, start the VPN, relock, change the PIN, confirm removal of protection,
 * return to the main screen and open the uninstall prompt.
 */
package app.guard.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;

    public MenuClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                unlockActivity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("dns", "adult-filter-dns.cleanbrowsing.org"));
                Toast.makeText(unlockActivity, "Copied: adult-filter-dns.cleanbrowsing.org", Toast.LENGTH_LONG).show();
                try {
                    unlockActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 1: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                // VpnService.prepare returns a consent intent while the user has not yet approved
                // this app's VPN, and the answer comes back to the activity under request code 30;
                // a null result means consent exists, so the service starts and the screen closes
                // at once.
                Intent prepare = android.net.VpnService.prepare(unlockActivity);
                if (prepare != null) {
                    unlockActivity.startActivityForResult(prepare, 30);
                    return;
                }
                net.fenvotro.paknazar.DnsVpnService.startVpnService(unlockActivity);
                unlockActivity.finish();
                return;
            }
            case 2: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                // Setting unlockedUntil to 0 puts it in the past, closing the window that a
                // correct PIN opened.
                unlockActivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putLong("unlockedUntil", 0L).apply();
                unlockActivity.finish();
                return;
            }
            case 3: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                // Setup opens with the changePin flag while this screen stays underneath, since it
                // is not finished here.
                unlockActivity.startActivity(new Intent(unlockActivity, net.fenvotro.paknazar.SetupActivity.class).putExtra("changePin", true));
                return;
            }
            case 4: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                // Only the positive button acts, handing off to DialogActionListener with action
                // 3; the negative button has a null listener and just dismisses the dialog.
                new AlertDialog.Builder(unlockActivity).setMessage("کیا آپ واقعی حفاظت ختم کرنا چاہتے ہیں؟ اس کے بعد فحش ویب سائٹس دوبارہ کھل سکیں گی اور ایپ ان انسٹال ہو سکے گی۔").setPositiveButton("ہاں، ختم کریں", new DialogActionListener(unlockActivity, 3)).setNegativeButton("نہیں", null).show();
                return;
            }
            case 5: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                // MainActivity is opened and this screen finished, so back navigation does not
                // land on the unlock screen again.
                unlockActivity.startActivity(new Intent(unlockActivity, net.fenvotro.paknazar.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                unlockActivity.finish();
                return;
            }
            case 6: {
                net.fenvotro.paknazar.UnlockActivity unlockActivity = (net.fenvotro.paknazar.UnlockActivity) activity;
                // The DELETE action with a package: URI asks the system to show the uninstall
                // prompt for this app; the current screen stays open.
                unlockActivity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + unlockActivity.getPackageName())));
                return;
            }
            default: {
                net.fenvotro.paknazar.SosActivity sosActivity = (net.fenvotro.paknazar.SosActivity) activity;
                sosActivity.finish();
                return;
            }
        }
    }
}
