/*
 * Builds a full-screen dark scrolling page in code, then keeps two loops running until the
 * activity is destroyed: an endlessly repeating animator that drives the ring view, and a timer
 * text updated through a Handler on the main thread. onCreate records the start time, builds the
 * views with GuardUtils helpers, starts the animator and calls refreshTimer once. refreshTimer
 * posts a follow-up ActionRunnable one second later. onDestroy clears every pending handler
 * callback and cancels the animator, which is what stops both loops.
 */
package net.fenvotro.paknazar;

import app.guard.support.ActionRunnable;
import app.guard.support.BreathAnimListener;
import app.guard.support.GuardUtils;
import app.guard.support.MenuClickListener;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

/**
 * Calming SOS screen: a breathing ring, a running timer, a random verse and a list of things to do
 * right away.
 */
public class SosActivity extends Activity {
    private static final int DARK_BG = 0xFF0D3A2D;

    /**
     * Wall-clock milliseconds taken in onCreate; refreshTimer measures elapsed time from it, so
     * the count starts again from zero whenever the activity is recreated.
     */
    public long startTime;
    public TextView timerView;
    public TextView breathLabel;
    public android.animation.ValueAnimator ringAnimator;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread and may touch views
     * directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GuardUtils.loadFonts(this);
        GuardUtils.loadContent(this);
        // Taken before any view is built, so the first timer text reads zero seconds.
        startTime = System.currentTimeMillis();

        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(DARK_BG);

        LinearLayout content = GuardUtils.newVerticalLayout(this);
        content.setPadding(GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 20),
                GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 30));
        root.addView(content);

        TextView title = GuardUtils.newRightAlignedText(this, "رکیے… یہ لہر گزر جائے گی", 26, 0xFFF3E2B5);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView subtitle = GuardUtils.newRightAlignedText(this,
                "خواہش چند منٹ میں اتر جاتی ہے۔ بس یہ وقت گزارنا ہے — اللہ آپ کے ساتھ ہے۔", 15, 0xFFE9DCC0);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(GuardUtils.dpToPx(this, 16), 0, GuardUtils.dpToPx(this, 16), 0);
        content.addView(subtitle);

        // Breathing ring with a centred text inside it.
        FrameLayout ringContainer = new FrameLayout(this);

        View ring = new View(this);
        GradientDrawable ringDrawable = new GradientDrawable();
        ringDrawable.setShape(GradientDrawable.OVAL);
        ringDrawable.setColor(0x33D6B97F);
        ringDrawable.setStroke(GuardUtils.dpToPx(this, 3), 0xFFD6B97F);
        ring.setBackground(ringDrawable);
        // The ring is 170dp square, centred in a full-width container 230dp tall, which leaves a
        // margin around it inside the container.
        int ringSize = GuardUtils.dpToPx(this, 170);
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER);
        ringContainer.addView(ring, ringParams);

        // Starts with no text and is overlaid on the centre of the ring by the FrameLayout, since
        // it is added after the ring.
        breathLabel = GuardUtils.newRightAlignedText(this, "", 20, 0xFFFFFFFF);
        breathLabel.setGravity(Gravity.CENTER);
        ringContainer.addView(breathLabel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams ringContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GuardUtils.dpToPx(this, 230));
        content.addView(ringContainer, ringContainerParams);

        // Continuous breathing animation, runs until the activity is destroyed.
        ringAnimator = android.animation.ValueAnimator.ofFloat(0f, 14f);
        ringAnimator.setDuration(14000);
        ringAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        ringAnimator.setInterpolator(null); // linear progression
        ringAnimator.addUpdateListener(new BreathAnimListener(this, ring));
        ringAnimator.start();

        timerView = GuardUtils.newRightAlignedText(this, "", 14, 0xFFD6B97F);
        timerView.setGravity(Gravity.CENTER);
        content.addView(timerView);

        // Picks one verse at random on each creation; the verses list must not be empty here,
        // because Random.nextInt throws for a bound of zero.
        content.addView(GuardUtils.buildVerseCard(this,
                GuardUtils.verses.get(new Random().nextInt(GuardUtils.verses.size())), 0xFFDCF1D4));

        ViewGroup actionsCard = GuardUtils.buildCard(this, 0xFF145A43);
        actionsCard.addView(GuardUtils.newRightAlignedText(this, "ابھی یہ کریں", 19, 0xFFF3E2B5));
        String[] actions = {
                "فوراً جگہ بدلیں — کمرے سے باہر نکلیں جہاں لوگ ہوں",
                "وضو کریں اور دو رکعت نفل پڑھیں",
                "ٹھنڈا پانی پئیں یا منہ پر چھینٹے ماریں",
                "10 پش اپس یا تیز واک کریں",
                "اپنے بھروسہ مند دوست کو فون کریں",
                "«استغفراللہ» اور «لا حول ولا قوۃ الا باللہ» پڑھیں"
        };
        // Each action becomes its own bullet line in the card, in array order.
        for (String action : actions) {
            actionsCard.addView(GuardUtils.newRightAlignedText(this, "•  " + action, 15, 0xFFF6EFE0));
        }
        content.addView(actionsCard);

        LinearLayout quick = GuardUtils.newVerticalLayout(this);
        quick.setPadding(GuardUtils.dpToPx(this, 14), GuardUtils.dpToPx(this, 6), GuardUtils.dpToPx(this, 14), 0);
        quick.addView(GuardUtils.buildClickableRow(this, "الحمدللہ، میں ٹھیک ہوں",
                "I'm okay now", 0xFFD6B97F, 0xFF0B2E24, new MenuClickListener(this, 7)));
        content.addView(quick);

        setContentView(root);
        // Called only after setContentView and after timerView exists, because refreshTimer writes
        // to timerView immediately.
        refreshTimer();
    }

    /** Updates the elapsed-time text and schedules the next update in one second. */
    public final void refreshTimer() {
        // Integer division truncates, so 125,900 ms gives 125 s, which is split into 2 minutes and
        // 5 seconds.
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        long minutes = elapsed / 60;
        long seconds = elapsed % 60;
        timerView.setText("آپ " + minutes + " منٹ " + seconds + " سیکنڈ سے ڈٹے ہوئے ہیں — شاباش");
        // The delay is counted from the end of this call, so small drift can build up. The chain
        // of posts ends only when onDestroy clears the handler.
        handler.postDelayed(new ActionRunnable(this, 3), 1000);
    }

    @Override
    public final void onDestroy() {
        // Passing null removes every pending callback and message, including the next timer post.
        // Without this, posts would keep arriving after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (ringAnimator != null) ringAnimator.cancel();
        super.onDestroy();
    }
}
