/*
 * Runs one deferred UI or service step, chosen by an integer code, so a Handler can post it to run
 * later. The target context must be of the class that code expects, or the cast in run throws
 * ClassCastException.
 */
package app.guard.support;

import android.accessibilityservice.AccessibilityService;
import android.content.ContextWrapper;

import net.fenvotro.paknazar.GuardService;
import net.fenvotro.paknazar.MainActivity;
import net.fenvotro.paknazar.SetupActivity;
import net.fenvotro.paknazar.SosActivity;

public final class ActionRunnable implements Runnable {
	public final int action;
	public final ContextWrapper target;

	public ActionRunnable(ContextWrapper target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void run() {
		switch(action) {
		case 0: {
			AccessibilityService service = (GuardService) target;
			service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
			return;
		}

		case 1: {
			MainActivity mainactivity = (MainActivity) target;
			// Redraws the first tab only if the user is still on it and the activity is not
			// closing, so a late callback never switches tabs or touches a dying screen.
			if (mainactivity.currentTab == MainActivity.TAB_HOME && !mainactivity.isFinishing()) {
				mainactivity.showTab(MainActivity.TAB_HOME);
			}
			return;
		}

		case 2: {
			SetupActivity setupactivity = (SetupActivity) target;
			setupactivity.renderStep();
			return;
		}

		default: {
			SosActivity sosactivity = (SosActivity) target;
			sosactivity.refreshTimer();
			return;
		}
	}
}

}
