/*
 * Drives a breathing exercise on the SOS screen: each animation frame maps the animated float to a
 * scale for the pulse view and a phase label in the activity's breathLabel. From 0 to 4 the view
 * grows from 0.6 to 1.0, from 4 to 8 it holds at 1.0, and from 8 it shrinks by 0.4 over 6 units.
 */
package app.guard.support;

import android.animation.ValueAnimator;
import android.view.View;

public final class BreathAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final net.fenvotro.paknazar.SosActivity activity;
    public final View pulseView;

    public BreathAnimListener(net.fenvotro.paknazar.SosActivity activity, View view) {
        this.activity = activity;
        this.pulseView = view;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        String label;
        float scale;
        net.fenvotro.paknazar.SosActivity sosActivity = this.activity;
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        if (floatValue < 4.0f) {
            // Example: a value of 2 gives progress 0.5 and scale 0.8.
            float progress = floatValue / 4.0f;
            scale = (progress * 0.4f) + 0.6f;
            label = "سانس اندر";
        } else if (floatValue < 8.0f) {
            scale = 1.0f;
            label = "روکیں";
        } else {
            // Example: a value of 11 gives progress 0.5 and scale 0.8 on the way out; at 14 the
            // scale is back to 0.6.
            float progress = (floatValue - 8.0f) / 6.0f;
            scale = 1.0f - (progress * 0.4f);
            label = "سانس باہر";
        }
        View view = this.pulseView;
        view.setScaleX(scale);
        view.setScaleY(scale);
        sosActivity.breathLabel.setText(label);
    }
}
