/*
 * Click handler that shares a text fixed at construction through SetupActivity.shareText. Code 0
 * passes true and every other code passes false, so there are only two behaviours however many
 * codes are used.
 */
package app.guard.support;

import android.view.View;

import net.fenvotro.paknazar.SetupActivity;

public final class SetupChoiceListener implements android.view.View.OnClickListener {
	public final int action;
	public final SetupActivity activity;
	public final String text;

	public SetupChoiceListener(SetupActivity activity, String text, int action) {
		this.action = action;
		this.activity = activity;
		this.text = text;
		
	}

	@Override
	public final void onClick(View view) {
		switch(action) {
		default: {
		
			activity.shareText(text, false);
			return;
		}
	
		case 0: {
			activity.shareText(text, true);
			return;
		}

		
		}
	}


}
