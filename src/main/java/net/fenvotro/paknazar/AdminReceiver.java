/*
 * A device admin receiver that returns a warning text when the user asks to deactivate the admin.
 * When admin is enabled, it applies GuardUtils.enforceStrongProtection only if this app is also
 * the device owner.
 */
package net.fenvotro.paknazar;

import app.guard.support.GuardUtils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public final CharSequence onDisableRequested(Context context, Intent intent) {
        return "Pak Nazar is protected. Ask your trusted friend for the PIN and remove protection from inside the app.";
    }

    @Override
    public final void onEnabled(Context context, Intent intent) {
        if (GuardUtils.getDevicePolicyManager(context).isDeviceOwnerApp(context.getPackageName())) {
            GuardUtils.enforceStrongProtection(context);
        }
    }
}
