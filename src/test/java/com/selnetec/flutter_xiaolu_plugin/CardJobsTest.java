/*
 * Connects to one fake badge and checks the card calls: its info, auto record, a record start and
 * stop, the newest file name and the card clock. Once the badge is disconnected, the clock and
 * auto record calls must reply false.
 */
package com.selnetec.flutter_xiaolu_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import badge.Badge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    @Test
    public void cardInfoRecordClockAutoRecordAndNewestFile() {
        PluginHost host = new PluginHost();
        host.start(false);
        host.step("permission grant");
        host.step("card 0C:00:00:00:02:05 XL-0205");
        Badge badge = host.badges.get(0);
        // asked before connecting, it connects first
        host.call("getCardInfo", "\"0205\"");
        host.step("wait 5000");
        assertTrue(host.printed("dart <- cardInfo: {\"deviceSn\":\"" + badge.getSerial() + "\",\"firmwareVersion\":\"1.2.0\","
                + "\"deviceType\":\"XL-C1\",\"batteryLevel\":87,"));
        // the LED is on and keeping the original file is off: each field has its own setting
        assertTrue(host.out.stream().anyMatch(line -> line.startsWith("dart <- cardInfo:")
                && line.contains("\"recordingLedShown\":true,\"keepOriginalFile\":false,")));
        host.call("setAutoRecordEnabled", "true");
        host.call("isAutoRecordEnabled", "\"0205\"");
        // A started record answers 1 here and a stopped one 0, as the lines checked below expect.
        host.call("startRecord", null);
        host.call("getRecordState", null);
        host.step("wait 1000");
        host.call("stopRecord", null);
        // The recording lands in a folder named by today's date as yyyyMMdd, which the test reads
        // back through the badge.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String recording = badge.files(today).keySet().iterator().next();
        // The one recording plus these 99 files make 100 names, so the newest expected is the last
        // added, f098.wav.
        for (int i = 0; i < 99; i++) {
            badge.putFile(today, String.format(Locale.US, "f%03d.wav", i), new byte[1]);
        }
        // exactly one full page: its last name is the newest
        host.call("getNewestFileName", null);
        host.call("setCardTime", "1700000000");
        host.call("getCardTime", "\"0205\"");
        for (String line : new String[]{"reply setAutoRecordEnabled: true", "dart <- AutoRecordEnabled: true",
                "reply startRecord: 1", "reply getRecordState: 1", "reply stopRecord: 0", "dart <- NewestFileName: f098.wav",
                "reply setCardTime: true", "dart <- CardTime: 1700000000"}) {
            assertTrue(line, host.printed(line));
        }
        assertTrue(recording.endsWith(".wav"));
        // The badge's own clock must hold the value sent by setCardTime.
        assertEquals(1700000000, badge.clock());

        host.call("disconnect", null);
        // Once disconnected, the same calls that succeeded above must reply false.
        host.call("setCardTime", "1700000000");
        host.call("setAutoRecordEnabled", "false");
        assertTrue(host.printed("reply setCardTime: false"));
        assertTrue(host.printed("reply setAutoRecordEnabled: false"));
    }
}
