/*
 * The app's start on this host (README): launches MainActivity as the launcher does, under
 * Robolectric, and prints the texts of each screen that shows. -Dtaps="label|label|..." taps the
 * control at each label in turn, as a user would (Phone); an item "type:TEXT" types TEXT into the
 * screen's field, and "paste" types what was copied. The VPN runs on the stand-ins of stubs/.
 * Kept out of the plain test run: its name does not end in Test.
 */
package net.fenvotro.paknazar;

import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StubDnsServer;
import standin.StubVpn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubVpn.Service.class, StubVpn.Builder.class, StubVpn.Tunnel.class})
public class LaunchApp {
    @Test
    public void start() throws Exception {
        StubDnsServer.start();
        Phone phone = new Phone();
        phone.print = true;
        phone.launch();
        for (String label : System.getProperty("taps", "").split("\\|")) {
            if (label.startsWith("type:")) {
                phone.type(label.substring(5));
            } else if (label.equals("paste")) {
                phone.type(phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            } else if (!label.isEmpty()) {
                phone.tap(label);
            }
        }
    }
}
