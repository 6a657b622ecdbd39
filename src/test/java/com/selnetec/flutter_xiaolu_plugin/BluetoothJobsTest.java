/*
 * Runs the badge plugin's Bluetooth calls through PluginHost and checks the exact lines printed.
 * The calls cover the adapter state, the enable request and the state listener, then a connect and
 * a disconnect.
 */
package com.selnetec.flutter_xiaolu_plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {

    @Test
    public void adapterStateRequestAndListener() {
        PluginHost host = new PluginHost();
        host.start(false);
        host.call("getPlatformVersion", null);
        host.call("getBlueTooth", null);
        host.call("openBlueToothListener", null);
        host.step("bluetooth off");
        host.call("openBlueTooth", null);
        host.step("bluetooth on");
        // Lines starting with ">" are the echoed steps, so only replies, events and activity lines
        // are compared, in their order.
        assertEquals(List.of("reply getPlatformVersion: Android 15", "reply getBlueTooth: true",
                "reply openBlueToothListener: true", "dart <- BlueToothEnable: false", "reply openBlueTooth: null",
                "activity started: android.bluetooth.adapter.action.REQUEST_ENABLE", "enable request answered: ok", "dart <- BlueToothEnable: true", "dart <- BlueToothEnable: true"),
                host.out.stream().filter(line -> !line.startsWith(">")).collect(java.util.stream.Collectors.toList()));

        host.step("permission grant");
        host.step("card 0C:00:00:00:02:01 XL-0201");
        host.call("connect", "\"0201\"");
        assertEquals("toast: ACTION_ACL_CONNECTED", host.out.get(host.out.size() - 1));
        host.call("disconnect", null);
        assertEquals("toast: ACTION_ACL_DISCONNECTED", host.out.get(host.out.size() - 1));
        host.call("removeBlueToothListener", null);
        // After removeBlueToothListener, turning the adapter off adds only its own echoed step and
        // no BlueToothEnable event.
        int printed = host.out.size();
        host.step("bluetooth off");
        assertEquals(printed + 1, host.out.size());
    }
}
