/*
 * Handles the setup wizard's buttons by integer code. Most codes jump to a fixed step through
 * goToStep; others open system screens, request VPN consent, or finish setup and move to the main
 * screen. Step targets do not follow code order: for example, code 3 goes to step 4 and code 5
 * goes to step 3.
 */
package app.guard.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import net.fenvotro.paknazar.DnsVpnService;
import net.fenvotro.paknazar.MainActivity;
import net.fenvotro.paknazar.SetupActivity;

public final class SetupClickListener implements View.OnClickListener {

	public final int action;
	public final SetupActivity activity;

	public SetupClickListener(SetupActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch(action) {
		default: {
		
			activity.goToStep(5);
		
			return;
		}
			
		case 0: {
	
			activity.startActivity((new Intent("android.app.action.ADD_DEVICE_ADMIN")).putExtra("android.app.extra.DEVICE_ADMIN", GuardUtils.adminComponent(activity)).putExtra("android.app.extra.ADD_EXPLANATION", "While this is on, Pak Nazar cannot be uninstalled without the PIN your friend keeps."));
			
			return;
		}

		case 1: {
		
			activity.goToStep(1);
			return;
        		}

		case 2: {
	
			 // streakStart is written only on the first completion, so running setup again after
			 // setupDone is true keeps the existing streak.
			 if(!activity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).getBoolean("setupDone", false)) {
				activity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putLong("streakStart", System.currentTimeMillis()).apply();
				
			}
			activity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putBoolean("setupDone", true).apply();
			activity.getApplicationContext().getSharedPreferences("paknazar", Context.MODE_PRIVATE).edit().putInt("setupStep", 0).apply();
			Intent intent = new Intent(activity, MainActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP an existing MainActivity in the task
			// is reused and the activities above it are closed. Finishing the wizard then keeps it
			// off the back stack.
			activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			activity.finish();
			
			return;
		}

		case 3: {
		
			activity.goToStep(4);
			return;
		}

		case 4: {
			Intent intent = VpnService.prepare(activity);
			if(intent != null)
			{
				// Request code 20 marks this consent request in the setup activity's result
				// callback.
				activity.startActivityForResult(intent, 20);
			} else
			{
				GuardUtils.setProtectionOn(activity, true);
				DnsVpnService.startVpnService(activity);
				Handler handler = new Handler(Looper.getMainLooper());
			
				// The step is redrawn after 900 ms on the main thread through ActionRunnable code
				// 2. This gives the just-started service time to come up before the step is
				// rendered again.
				handler.postDelayed(new ActionRunnable(activity, 2), 900L);
			
				
			}
			return;
		}

		case 5: {
		
			activity.goToStep(3);
			return;
		}

		case 6: {
		
			activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
			return;
		}

		case 7: {
		
			// Builds a package: URI from this app's name, so the system opens this app's own
			// details page.
			activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse((new StringBuilder()).append("package:").append(activity.getPackageName()).toString())));
			return;
		}
		}
		}


}
