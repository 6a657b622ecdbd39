/*
 * Checks that startScan reports nothing until the permission is granted. After that it reports
 * each badge found and each rssi change as the whole list, and it ends with connectResult null.
 */
package com.selnetec.flutter_xiaolu_plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    @Test
    public void scanWaitsForPermissionThenRunsOut() {
        PluginHost host = new PluginHost();
        host.start(false);
        host.step("card 0C:00:00:00:02:02 XL-0202");
        host.call("startScan", null);
        assertFalse(host.printed("dart <- ScanResult"));
        host.step("permission grant");
        assertTrue(host.printed("dart <- ScanResult: [{\"device\":{\"bondState\":10,\"rssi\":-50,"
                + "\"address\":\"0C:00:00:00:02:02\",\"name\":\"XL-0202\",\"type\":0},\"state\":0,\"rssi\":-50}]"));
        // a badge that arrives during the scan is reported, and one seen again has its rssi updated
        host.step("wait 20000");
        host.step("card 0C:00:00:00:02:03 XL-0203");
        String first = "dart <- ScanResult: [{\"device\":{\"bondState\":10,\"rssi\":%d,\"address\":\"0C:00:00:00:02:02\",\"name\":\"XL-0202\",\"type\":0},\"state\":0,\"rssi\":%d},";
        String second = "{\"device\":{\"bondState\":10,\"rssi\":-50,\"address\":\"0C:00:00:00:02:03\",\"name\":\"XL-0203\",\"type\":0},\"state\":0,\"rssi\":-50}]";
        assertTrue(host.printed(String.format(first, -50, -50) + second));
        // comeIntoRange(-40) on the first badge must resend the list with -40 in both of that
        // badge's rssi fields and the second badge unchanged.
        host.badges.get(0).comeIntoRange(-40);
        assertTrue(host.printed(String.format(first, -40, -40) + second));
        host.step("wait 9990");
        assertFalse(host.printed("dart <- connectResult"));
        // The scan runs out 30000 after the grant: 20000, then 9990 with nothing, then 10 more.
        host.step("wait 10");
        assertTrue(host.printed("dart <- connectResult: null"));
    }
}
