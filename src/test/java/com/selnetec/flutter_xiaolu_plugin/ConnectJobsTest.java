/*
 * Checks connecting to badges by the last four characters of their name. The cases are a badge the
 * last scan saw, one found by a fresh scan, a serial no badge has, and a device that a later scan
 * no longer lists. Each miss must end in connectResult null.
 */
package com.selnetec.flutter_xiaolu_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    @Test
    public void connectFromListByScanningAndUnknownSerial() {
        PluginHost host = new PluginHost();
        host.connected("0C:00:00:00:02:03", "XL-0203");
        assertTrue(host.printed("event <- STATE_CONNECTING"));
        assertTrue(host.printed("event <- STATE_CONNECTED"));
        host.call("currentState", null);
        assertTrue(host.printed("reply currentState: STATE_CONNECTED"));

        // a badge that the last scan did not see is found by scanning first
        host.step("card 0C:00:00:00:02:04 XL-0204");
        host.call("connect", "\"0204\"");
        assertTrue(host.printed("dart <- connectResult: {\"address\":\"0C:00:00:00:02:04\""));

        host.call("connect", "\"9999\"");
        // The connect to 9999 must give up at exactly 10000: not at 9990, but 10 later.
        host.step("wait 9990");
        assertFalse(host.printed("dart <- connectResult: null"));
        host.step("wait 10");
        assertTrue(host.printed("dart <- connectResult: null"));

        host.call("disconnect", null);
        host.call("currentState", null);
        assertEquals("reply currentState: STATE_DISCONNECTED", host.out.get(host.out.size() - 1));
        assertTrue(host.printed("reply disconnect: true"));

        host.call("startScan", null);
        // a device seen once by this scan, which never answers the connection
        BluetoothDevice silent = ShadowBluetoothDevice.newInstance("0C:00:00:00:02:09");
        shadowOf(silent).setName("XL-0209");
        // The result goes straight into the callback of the scan that startScan began, found
        // through Robolectric's shadow of the LE scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0).scanCallback()
                .onScanResult(1, new ScanResult(silent, null, -60, 0));
        host.call("connect", "\"0209\"");
        // Dart scans again while the connect waits; the new scan's list lacks the device
        host.call("startScan", null);
        host.step("wait 20000");
        // After 20000, the null result must be the last line printed.
        assertEquals("dart <- connectResult: null", host.out.get(host.out.size() - 1));
    }
}
