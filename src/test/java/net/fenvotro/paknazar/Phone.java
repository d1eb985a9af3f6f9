/*
 * Test helper: the phone as a person uses it. It launches the app as the launcher does, taps the
 * control at a label, reads the texts of the screen, and carries out what the app asks of the
 * system: its own activities and DnsVpnService are started, a system screen is opened and left
 * with Back (its intent kept in `opened`), and the VPN consent dialog is allowed. A dialog that shows is read and tapped before the screen under it. `print` echoes every
 * screen and toast, for the app's start (LaunchApp).
 */
package net.fenvotro.paknazar;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> opened = new ArrayList<>();
    final List<ServiceController<DnsVpnService>> services = new ArrayList<>();
    ActivityController<? extends Activity> shown;
    /** The last request for a result that went to the system, such as the VPN consent. */
    ShadowActivity.IntentForResult asked;
    boolean print;
    private int toasts;

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("paknazar", 0);
    }

    Phone launch() {
        return open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    Phone open(Class<? extends Activity> screen, Intent intent) {
        shown = Robolectric.buildActivity(screen, intent).setup();
        follow();
        return this;
    }

    Activity activity() {
        return shown.get();
    }

    Phone tap(String label) {
        if (print) System.out.println("> tap " + label);
        List<View> found = new ArrayList<>();
        collect(root(), new ArrayList<>(), v -> {
            if (found.isEmpty() && v instanceof TextView && ((TextView) v).getText().toString().contains(label)) found.add(v);
        });
        if (found.isEmpty()) throw new AssertionError("no \"" + label + "\" on screen:\n" + screen());
        for (View v = found.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View control = control(v);
            if (control != null) {
                control.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                follow();
                return this;
            }
        }
        throw new AssertionError("nothing to tap at \"" + label + "\"");
    }

    /** Types into the screen's text field. */
    Phone type(String text) {
        List<View> fields = new ArrayList<>();
        collect(root(), new ArrayList<>(), v -> {
            if (v instanceof EditText) fields.add(v);
        });
        ((EditText) fields.get(0)).setText(text);
        return this;
    }

    /** Stops the services that the app started, as the system does when it ends them. */
    void close() {
        for (ServiceController<DnsVpnService> service : services) service.destroy();
        services.clear();
    }

    /** The dialog that shows over the screen, or else the screen. */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity().getWindow()).getDecorView();
    }

    /** Every text on the screen (or its dialog), in layout order, a line each. */
    String screen() {
        List<String> out = new ArrayList<>();
        collect(root(), out, null);
        return String.join("\n", out);
    }

    /** Starts what the app asked for, as the system would. */
    void follow() {
        ShadowActivity.IntentForResult forResult = shadowOf(activity()).getNextStartedActivityForResult();
        boolean left = false;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                opened.add(next);
                if (print) System.out.println("(opens " + (next.getAction() != null ? next.getAction() : "the system's VPN consent: allowed") + ")");
                left = !activity().isFinishing();
            }
        }
        if (left) {
            shown.pause();
            if (forResult != null && forResult.requestCode >= 0) {
                asked = forResult;
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity()).receiveResult(forResult.intent, Activity.RESULT_OK, null);
            }
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (DnsVpnService.class.getName().equals(next.getComponent().getClassName())) {
                // One instance a service, as on a device: a later start goes to the same one.
                if (services.isEmpty()) services.add(Robolectric.buildService(DnsVpnService.class, next).create());
                services.get(0).withIntent(next).startCommand(0, 1);
                if (print) System.out.println("(DnsVpnService: filter " + (DnsVpnService.running ? "running" : "stopped") + ")");
            }
        }
        if (left) shown.resume();
        if (print && ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        if (print) {
            System.out.println("== " + activity().getClass().getSimpleName() + (activity().isFinishing() ? " (closed)" : ""));
            System.out.println("  " + screen().replace("\n", "\n  "));
        }
    }

    private static View control(View v) {
        if (v.hasOnClickListeners() || v instanceof CompoundButton) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = control(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out, Consumer<View> visit) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (visit != null) visit.accept(v);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, visit);
        }
    }
}
