/*
 * Starts the host with true and checks that the plugin still answers. With nothing connected,
 * disconnect errors with -1; a scan reports once the permission is granted; and the enable request
 * reports the adapter turned on.
 */
package com.selnetec.flutter_xiaolu_plugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrarTest {

    @Test
    public void oldEmbeddingWiresChannelsAndListeners() {
        PluginHost host = new PluginHost();
        host.start(true);
        host.call("disconnect", null);
        assertTrue(host.printed("error disconnect: -1"));
        host.step("card 0C:00:00:00:02:07 XL-0207");
        host.call("startScan", null);
        host.step("permission grant");
        assertTrue(host.printed("dart <- ScanResult"));
        host.call("openBlueTooth", null);
        host.step("bluetooth on");
        assertTrue(host.printed("dart <- BlueToothEnable: true"));
    }
}
