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

	public SetupChoiceListener(SetupActivity setupactivity, String s, int i) {
		action = i;
		activity = setupactivity;
		text = s;
		
	}

	@Override
	public final void onClick(View view) {
		int action = this.action;
		String s = text;
		SetupActivity setupactivity = activity;
		switch(action) {
		default: {
		
			int noResult = SetupActivity.NO_RESULT;
			setupactivity.shareText(s, false);
			return;
		}
	
		case 0: {
			int noResult = SetupActivity.NO_RESULT;
			setupactivity.shareText(s, true);
			return;
		}

		
		}
	}


}
