/*
 * Dispatches the main screen's menu and card buttons by an integer code fixed at construction.
 * Codes open a web page, system settings or the app's own screens, start the filter VPN, or show
 * dialogs whose confirm buttons hand off to DialogActionListener with their own codes. Every
 * branch works on the same MainActivity and returns straight away, so one instance per button is
 * enough. Code 8 and any unknown code fall through to the unlock screen.
 */
package app.guard.support;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.view.View;
import android.widget.Toast;

import net.fenvotro.paknazar.DnsVpnService;
import net.fenvotro.paknazar.MainActivity;
import net.fenvotro.paknazar.SosActivity;
import net.fenvotro.paknazar.UnlockActivity;

public final class MainMenuListener implements View.OnClickListener {

	public final int action;
	public final MainActivity activity;

	public MainMenuListener(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch(action) {
		case 0: {
			// Opens the page in whatever app handles VIEW for that URI. No handler check is made,
			// so a device with no such app would throw ActivityNotFoundException here.
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://guide.example/pak-nazar")));
			return;
		}

		case 1: {
			// VpnService.prepare returns null when the user has already granted VPN consent to
			// this app; otherwise it returns an Intent for the system consent dialog.
			android.content.Intent intent = VpnService.prepare(activity);
			if(intent != null)
			{
				// Request code 10 marks this consent request in the activity's result callback.
				// The protection flag is not set on this path.
				activity.startActivityForResult(intent, 10);
				return;
			}

			// Consent is already held, so the protection flag is set and the VPN service started
			// at once, with no result round trip.
			GuardUtils.setProtectionOn(activity, true);
			DnsVpnService.startVpnService(activity);
			return;
		}

		case 2: {
			// Sends the user to the system accessibility list, where an accessibility service can
			// only be switched on by hand.
			activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
			return;
		}

		case 3: {
			// Asks the system to activate this app's device admin component. The explanation extra
			// is shown on the system's confirmation screen, and the result is not awaited.
			activity.startActivity((new Intent("android.app.action.ADD_DEVICE_ADMIN")).putExtra("android.app.extra.DEVICE_ADMIN", GuardUtils.adminComponent(activity)).putExtra("android.app.extra.ADD_EXPLANATION", "While this is on, Pak Nazar cannot be uninstalled without the PIN your friend keeps."));
			return;
		}

		case 4: {
			// Device-owner status cannot be granted from inside the app. When it is missing, a
			// dialog explains the setup and offers to copy the adb command through
			// DialogActionListener code 0.
			if(activity.getSystemService(android.app.admin.DevicePolicyManager.class).isDeviceOwnerApp(activity.getPackageName()))
			{
				// The app is already device owner, so a short toast is the only response.
				Toast.makeText(activity, "\u0645\u0636\u0628\u0648\u0637 \u0644\u0627\u06A9 \u0641\u0639\u0627\u0644 \u06C1\u06D2", Toast.LENGTH_SHORT).show();
			} else
			{
				(new android.app.AlertDialog.Builder(activity)).setTitle("\u0645\u0636\u0628\u0648\u0637 \u0644\u0627\u06A9").setMessage("\u0633\u0628 \u0633\u06D2 \u0645\u0636\u0628\u0648\u0637 \u062D\u0641\u0627\u0638\u062A (Device Owner) \u2014 \u0627\u0633 \u06A9\u06D2 \u0628\u0639\u062F \u0627\u06CC\u067E \u0646\u06C1 \u0627\u0646 \u0627\u0646\u0633\u0679\u0627\u0644 \u06C1\u0648 \u0633\u06A9\u062A\u06CC \u06C1\u06D2\u060C \u0646\u06C1 \u0633\u06CC\u0641 \u0645\u0648\u0688\u060C \u0646\u06C1 \u0633\u06CC\u0679\u0646\u06AF\u0632 \u0633\u06D2 \u0641\u06CC\u06A9\u0679\u0631\u06CC \u0631\u06CC \u0633\u06CC\u0679\u06D4 Private DNS \u062E\u0648\u062F \u0641\u06CC\u0645\u0644\u06CC \u0641\u0644\u0679\u0631 \u067E\u0631 \u0644\u06AF \u06A9\u0631 \u0644\u0627\u06A9 \u06C1\u0648 \u062C\u0627\u0626\u06D2 \u06AF\u0627\u060C \u0627\u0633 \u0644\u06CC\u06D2 \u062F\u0648\u0633\u0631\u06D2 VPN \u0627\u0633\u062A\u0639\u0645\u0627\u0644 \u06C1\u0648 \u0633\u06A9\u06CC\u06BA \u06AF\u06D2\u06D4\n\n\u0637\u0631\u06CC\u0642\u06C1 (\u0635\u0631\u0641 \u0627\u06CC\u06A9 \u0628\u0627\u0631\u060C \u06A9\u0645\u067E\u06CC\u0648\u0679\u0631 \u06A9\u06CC \u0636\u0631\u0648\u0631\u062A \u06C1\u06D2):\n1. \u0633\u06CC\u0679\u0646\u06AF\u0632 \u2190 Accounts \u0633\u06D2 \u062A\u0645\u0627\u0645 \u0627\u06A9\u0627\u0624\u0646\u0679\u0633 (Google \u0648\u063A\u06CC\u0631\u06C1) \u0639\u0627\u0631\u0636\u06CC \u0637\u0648\u0631 \u067E\u0631 \u06C1\u0679\u0627 \u062F\u06CC\u06BA (Android \u06A9\u06CC \u0634\u0631\u0637 \u06C1\u06D2)\u06D4\n2. Developer options \u0645\u06CC\u06BA USB debugging \u0622\u0646 \u06A9\u0631\u06CC\u06BA \u0627\u0648\u0631 \u0641\u0648\u0646 \u06A9\u0645\u067E\u06CC\u0648\u0679\u0631 \u0633\u06D2 \u062C\u0648\u0691\u06CC\u06BA\u06D4\n3. \u06A9\u0645\u067E\u06CC\u0648\u0679\u0631 \u067E\u0631 \u06CC\u06C1 \u06A9\u0645\u0627\u0646\u0688 \u0686\u0644\u0627\u0626\u06CC\u06BA:\nadb shell dpm set-device-owner net.fenvotro.paknazar/.AdminReceiver\n4. \u0627\u06CC\u067E \u06A9\u06BE\u0648\u0644\u06CC\u06BA \u2014 \u0645\u0636\u0628\u0648\u0637 \u0644\u0627\u06A9 \u062E\u0648\u062F \u0644\u06AF \u062C\u0627\u0626\u06D2 \u06AF\u0627\u06D4 \u067E\u06BE\u0631 \u0627\u06A9\u0627\u0624\u0646\u0679\u0633 \u062F\u0648\u0628\u0627\u0631\u06C1 \u0634\u0627\u0645\u0644 \u06A9\u0631 \u0644\u06CC\u06BA\u06D4\n\n\u0645\u06A9\u0645\u0644 \u0631\u06C1\u0646\u0645\u0627\u0626\u06CC: guide.example/pak-nazar").setPositiveButton("\u06A9\u0645\u0627\u0646\u0688 \u06A9\u0627\u067E\u06CC \u06A9\u0631\u06CC\u06BA", new DialogActionListener(activity, 0)).setNegativeButton("\u0679\u06BE\u06CC\u06A9 \u06C1\u06D2", null).show();
				return;
			}
			return;
		}

		case 5: {
			// Shows a dialog about the phone's Private DNS setting. The confirm button hands off
			// to DialogActionListener code 1, which copies the hostname and opens wireless
			// settings; the null negative listener just dismisses.
			(new android.app.AlertDialog.Builder(activity)).setTitle("\u062F\u0648\u0633\u0631\u06D2 VPN \u06A9\u06CC \u0627\u062C\u0627\u0632\u062A").setMessage("\u067E\u0627\u06A9 \u0646\u0638\u0631 \u06A9\u0627 \u0641\u0644\u0679\u0631 \u062E\u0648\u062F \u0627\u06CC\u06A9 VPN \u06C1\u06D2\u060C \u0627\u0648\u0631 Android \u0645\u06CC\u06BA \u0627\u06CC\u06A9 \u0648\u0642\u062A \u0645\u06CC\u06BA \u0627\u06CC\u06A9 \u06C1\u06CC VPN \u0686\u0644 \u0633\u06A9\u062A\u0627 \u06C1\u06D2\u06D4 \u0627\u06AF\u0631 \u0622\u067E \u06A9\u0648 \u06A9\u0627\u0645 \u06A9\u06D2 \u0644\u06CC\u06D2 \u062F\u0648\u0633\u0631\u0627 VPN \u0686\u0627\u06C1\u06CC\u06D2 \u062A\u0648 \u0641\u0648\u0646 \u06A9\u0627 \u00ABPrivate DNS\u00BB \u0641\u06CC\u0645\u0644\u06CC \u0641\u0644\u0679\u0631 \u067E\u0631 \u0644\u06AF\u0627 \u062F\u06CC\u06BA \u2014 \u067E\u06BE\u0631 \u0641\u0644\u0679\u0631 \u06C1\u0631 VPN \u06A9\u06D2 \u0627\u0646\u062F\u0631 \u0628\u06BE\u06CC \u06A9\u0627\u0645 \u06A9\u0631\u06D2 \u06AF\u0627 \u0627\u0648\u0631 \u062F\u0648\u0633\u0631\u06D2 VPN \u0627\u0633\u062A\u0639\u0645\u0627\u0644 \u06C1\u0648 \u0633\u06A9\u06CC\u06BA \u06AF\u06D2\u06D4\n\n1. \u0633\u06CC\u0679\u0646\u06AF\u0632 \u2190 Network \u0026 internet (\u06CC\u0627 Connections \u2190 More connection settings) \u2190 Private DNS\n2. \u00ABPrivate DNS provider hostname\u00BB \u0686\u0646\u06CC\u06BA\n3. \u06CC\u06C1 \u0644\u06A9\u06BE\u06CC\u06BA: adult-filter-dns.cleanbrowsing.org\n4. Save \u06A9\u0631\u06CC\u06BA\n\n\u0627\u0633 \u06A9\u06D2 \u0628\u0639\u062F \u06CC\u06C1 \u0633\u06CC\u0679\u0646\u06AF PIN \u06A9\u06D2 \u0628\u063A\u06CC\u0631 \u0646\u06C1\u06CC\u06BA \u0628\u062F\u0644\u06D2 \u06AF\u06CC\u06D4 Tor\u060C Psiphon \u0627\u0648\u0631 \u0628\u0644\u0679 \u0627\u0650\u0646 VPN \u0648\u0627\u0644\u06D2 \u0628\u0631\u0627\u0624\u0632\u0631 \u067E\u06BE\u0631 \u0628\u06BE\u06CC \u0628\u0646\u062F \u0631\u06C1\u06CC\u06BA \u06AF\u06D2 \u06A9\u06CC\u0648\u0646\u06A9\u06C1 \u0648\u06C1 \u0627\u067E\u0646\u0627 DNS \u0627\u0633\u062A\u0639\u0645\u0627\u0644 \u06A9\u0631\u062A\u06D2 \u06C1\u06CC\u06BA\u06D4").setPositiveButton("\u06C1\u0648\u0633\u0679 \u0646\u06CC\u0645 \u06A9\u0627\u067E\u06CC \u06A9\u0631\u06CC\u06BA", new DialogActionListener(activity, 1)).setNegativeButton("\u0679\u06BE\u06CC\u06A9 \u06C1\u06D2", null).show();
			return;
		}

		case 6: {
			// Confirms before a streak reset. Only the confirm button, DialogActionListener code
			// 2, writes a new streak start; the other button dismisses with no change.
			(new android.app.AlertDialog.Builder(activity)).setMessage("\u06AF\u0646\u062A\u06CC \u0635\u0641\u0631 \u0633\u06D2 \u0634\u0631\u0648\u0639 \u06C1\u0648 \u06AF\u06CC\u06D4 \u0627\u0644\u0644\u06C1 \u06A9\u06CC \u0631\u062D\u0645\u062A \u0633\u06D2 \u0646\u0627\u0627\u0645\u06CC\u062F \u0646\u06C1 \u06C1\u0648\u06BA \u2014 \u0633\u0686\u06CC \u062A\u0648\u0628\u06C1 \u06A9\u0631\u06CC\u06BA \u0627\u0648\u0631 \u0646\u0626\u06D2 \u0639\u0632\u0645 \u0633\u06D2 \u0622\u06AF\u06D2 \u0628\u0691\u06BE\u06CC\u06BA\u06D4").setPositiveButton("\u0646\u0626\u06D2 \u0633\u0631\u06D2 \u0633\u06D2 \u0634\u0631\u0648\u0639", new DialogActionListener(activity, 2)).setNegativeButton("\u0648\u0627\u067E\u0633", null).show();
			return;
		}

		case 7: {
			// Explicit intents to this app's own activities need no handler lookup, unlike the
			// settings and web intents above.
			activity.startActivity(new Intent(activity, SosActivity.class));
			return;
		}

		default: {
			// Codes 8 and above, and any negative code, land here, so an unlisted code opens the
			// unlock screen rather than failing.
			activity.startActivity(new Intent(activity, UnlockActivity.class));
			return;
		}

	}
}

}
