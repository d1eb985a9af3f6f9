/*
 * Click handler that switches the main activity to the tab index fixed at construction, so one
 * class serves every tab button.
 */
package app.guard.support;

import android.view.View;

import net.fenvotro.paknazar.MainActivity;

public final class MainClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final int tab;
	public MainClickListener(MainActivity activity, int tab) {
		this.activity = activity;
		this.tab = tab;
	}

	@Override
	public final void onClick(View view) {
		activity.showTab(tab);
	}
}
