/*
 * Carries out the confirm action of the app's dialogs, chosen by an integer code, against the
 * activity that showed the dialog. Codes 0 to 2 expect a MainActivity and either copy text to the
 * clipboard or reset the streak. Every other code expects an UnlockActivity and tears down all
 * protection: the VPN, device-owner policies, the device admin and the accessibility service. It
 * then replaces the unlock screen with a notice and an uninstall row. Passing the wrong activity
 * type for a code fails with ClassCastException.
 */
package app.guard.support;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Toast;

import net.fenvotro.paknazar.DnsVpnService;
import net.fenvotro.paknazar.GuardService;
import net.fenvotro.paknazar.MainActivity;
import net.fenvotro.paknazar.UnlockActivity;

public final class DialogActionListener implements android.content.DialogInterface.OnClickListener {

	public final int action;
	public final Activity activity;

	public DialogActionListener(Activity activity, int action) {
		
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		switch(action) {
		case 0: {
			
			MainActivity mainactivity = (MainActivity) activity;
			
			// The command text matches the one shown in the device-owner dialog, so the user can
			// paste it straight into a terminal.
			mainactivity.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("adb", "adb shell dpm set-device-owner net.fenvotro.paknazar/.AdminReceiver"));
			Toast.makeText(mainactivity, "Copied", Toast.LENGTH_SHORT).show();
			return;
		}

		case 1: {
		
			MainActivity mainactivity = (MainActivity) activity;
			
			mainactivity.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("dns", "adult-filter-dns.cleanbrowsing.org"));
			Toast.makeText(mainactivity, "Copied: adult-filter-dns.cleanbrowsing.org", Toast.LENGTH_LONG).show();
			// Opening settings is only a convenience. Any failure, such as no activity for that
			// action on this device, is swallowed so the copy still counts.
			try {
				mainactivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
			} catch(Exception exception) { }
			return;
		}

		case 2: {
		
			MainActivity mainactivity = (MainActivity) activity;
			
			// Writing the current time as streakStart restarts the counter from zero; the activity
			// then returns to the first tab.
			mainactivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putLong("streakStart", System.currentTimeMillis()).apply();
			mainactivity.showTab(MainActivity.TAB_HOME);
			return;
		}

		default: {
			UnlockActivity unlockactivity = (UnlockActivity) activity;
			GuardUtils.setProtectionOn(unlockactivity, false);
			// Stopping uses an intent with the STOP action rather than stopService, so
			// DnsVpnService handles its own shutdown.
			unlockactivity.startService((new Intent(unlockactivity, DnsVpnService.class)).setAction("net.fenvotro.paknazar.STOP"));
			DevicePolicyManager devicepolicymanager = unlockactivity.getSystemService(android.app.admin.DevicePolicyManager.class);
			ComponentName componentname = GuardUtils.adminComponent(unlockactivity);
			String restrictions[];
			// The policy steps run only while this app is device owner, since those
			// DevicePolicyManager calls need that role. Each sits in its own try, so one failure
			// does not stop the rest.
			if(unlockactivity.getSystemService(android.app.admin.DevicePolicyManager.class).isDeviceOwnerApp(unlockactivity.getPackageName()))
			{
				try {
					devicepolicymanager.setAlwaysOnVpnPackage(componentname, null, false);
				} catch(Exception ignored) {
					}

				restrictions = GuardUtils.USER_RESTRICTIONS;
			
				// Reads exactly the first three entries of GuardUtils.USER_RESTRICTIONS, which must therefore
				// hold at least three. The array read sits outside the try.
				for(int k = 0; k < 3; k++)
				{
					String s = restrictions[k];
			
						try {
							devicepolicymanager.clearUserRestriction(componentname, s);
						} catch(Exception ignored) { }
					
				}
				try {
				
					devicepolicymanager.clearUserRestriction(componentname, "no_config_vpn");
				} catch(Exception ignored) {
				
						}
				// Private DNS policy exists only from API 29, so older devices skip both clearing
				// its restriction and resetting the mode.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
				{
					try {
				
						devicepolicymanager.clearUserRestriction(componentname, "disallow_config_private_dns");
					} catch(Exception ignored) { }
				
						try {
							PolicyHelper.setOpportunisticPrivateDns(devicepolicymanager, componentname);
						} catch(Exception ignored) {
							}
					
						}
				// Uninstall is unblocked before ownership is cleared, because after
				// clearDeviceOwnerApp this app can no longer change that policy.
				try {
					devicepolicymanager.setUninstallBlocked(componentname, unlockactivity.getPackageName(), false);
				} catch(Exception ignored) {
					
					}

				try {
					devicepolicymanager.clearDeviceOwnerApp(unlockactivity.getPackageName());
				} catch(Exception ignored) { }
			
					}
			try {
				// Admin removal runs whether or not the app was device owner, so it also covers
				// the plain device-admin path.
				if(unlockactivity.getSystemService(android.app.admin.DevicePolicyManager.class).isAdminActive(GuardUtils.adminComponent(unlockactivity)))
				{
				
					devicepolicymanager.removeActiveAdmin(componentname);
				}
			} catch(Exception ignored) {
				
				}

			unlockactivity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putBoolean("strongApplied", false).apply();
			GuardService guardservice = GuardService.instance;
		
			if(guardservice != null)
			{
				try {
					
					guardservice.disableSelf();
				} catch(Exception ignored) { }
			}
			
			unlockactivity.contentLayout.removeAllViews();
			ViewGroup viewgroup = GuardUtils.buildCard(unlockactivity, Color.WHITE);
			viewgroup.addView(GuardUtils.newRightAlignedText(unlockactivity, "\u062D\u0641\u0627\u0638\u062A \u062E\u062A\u0645 \u06A9\u0631 \u062F\u06CC \u06AF\u0626\u06CC", 20F, -15910355));
			viewgroup.addView(GuardUtils.newRightAlignedText(unlockactivity, "\u0627\u0628 \u0622\u067E \u0627\u06CC\u067E \u0627\u0646 \u0627\u0646\u0633\u0679\u0627\u0644 \u06A9\u0631 \u0633\u06A9\u062A\u06D2 \u06C1\u06CC\u06BA\u06D4 \u062F\u0648\u0628\u0627\u0631\u06C1 \u0644\u06AF\u0627\u0646\u0627 \u06C1\u0648 \u062A\u0648 \u00AB\u06AF\u06BE\u0631\u00BB \u0645\u06CC\u06BA \u00AB\u0622\u0646 \u06A9\u0631\u06CC\u06BA\u00BB \u062F\u0628\u0627\u0626\u06CC\u06BA\u06D4", 15F, -14734811));
			viewgroup.addView(GuardUtils.buildClickableRow(unlockactivity, "\u0627\u06CC\u067E \u0627\u0646 \u0627\u0646\u0633\u0679\u0627\u0644 \u06A9\u0631\u06CC\u06BA", "Uninstall", -4179669, Color.WHITE, new MenuClickListener(unlockactivity, 6)));
			unlockactivity.contentLayout.addView(viewgroup);
	
			return;
		
		
		}

	}
}

}
