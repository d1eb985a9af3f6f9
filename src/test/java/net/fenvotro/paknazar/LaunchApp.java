/*
 * The app's start on this host (README): launches MainActivity as the launcher does, under
 * Robolectric, and prints the texts of each screen that shows. -Dtaps="label|label|..." taps the
 * control at each label in turn, as a user would (Phone). The VPN runs on the stand-ins of
 * stubs/. Kept out of the plain test run: its name does not end in Test.
 */
package net.fenvotro.paknazar;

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
            if (!label.isEmpty()) phone.tap(label);
        }
    }
}
