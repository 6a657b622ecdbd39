/*
 * Drives the card SDK under Robolectric against a simulated badge, end to end. connect enables the
 * shadowed adapter, connects and waits for the connected state. get and failure wrap each callback
 * request in an Answer and give back either its data or its code. The tests cover reconnecting, a
 * refused verify frame, reading and resetting settings, and recording a WAV. They also cover
 * streaming throughput packets through both a callback and the plugin's Flow, paged file listing
 * with download and delete, and argument errors. JUnit builds a new instance for each test, so
 * states and badge start empty every time.
 */
package ai.dui.sdk.xiaolu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dui.sdk.xiaolu.model.CardFileList;
import ai.dui.sdk.xiaolu.model.CardDirList;
import ai.dui.sdk.xiaolu.model.ChargingInformation;
import ai.dui.sdk.xiaolu.model.NoBody;
import ai.dui.sdk.xiaolu.model.Throughput;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import badge.Badge;

import example.Answer;

import com.selnetec.flutter_xiaolu_plugin.CardSettingsControllerImpl;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CardSdkTest {

    private final List<Integer> states = new ArrayList<>();
    private Badge badge;

    /** A badge of this address in range, connected and verified. */
    CardClient connect(String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Reuses the badge on a second call within a test, so a reconnect reaches the same device.
        // The name suffix is the address from index 12 on: "0C:00:00:00:01:03" gives "XL-01:03".
        badge = badge == null ? new Badge(address, "XL-" + address.substring(12)) : badge;
        CountDownLatch connected = new CountDownLatch(1);
        // Replaces the SDK-wide state callback on each call. Every state is recorded, and only the
        // connected state opens the latch.
        XiaoLuSdk.setCardStateChangedCallback((client, state) -> {
            states.add(state);
            if (state == XiaoLuSdk.STATE_CONNECTED) {
                connected.countDown();
            }
        });
        CardClient client = XiaoLuSdk.connectCardDevice(RuntimeEnvironment.getApplication(), badge.getDevice());
        // Waits on the latch that the callback opens at the connected state.
        Answer.runUntil(connected);
        return client;
    }

    /**
     * Asserts code 0 before returning the data, so any failing request fails the test right here.
     */
    static <T> T get(Consumer<Callback<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        assertEquals(0, answer.code());
        return answer.get();
    }

    /**
     * Makes no assertion and returns the code, so a test can check the expected error.
     */
    static <T> int failure(Consumer<Callback<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        return answer.code();
    }

    @Test
    public void connectDisconnectReconnect() {
        CardClient client = connect("0C:00:00:00:01:01");
        // Only the connected state was recorded for this first connection.
        assertEquals(List.of(XiaoLuSdk.STATE_CONNECTED), states);
        assertEquals(87, (int) get(client.getSettingsController()::getBatteryLevel));
        client.disconnect();
        // Idling the main looper is what delivers the disconnected state to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(XiaoLuSdk.STATE_CONNECTED, XiaoLuSdk.STATE_DISCONNECTED), states);
        // Reconnecting the same address returns the same client object, and that client answers
        // requests again.
        assertEquals(client, connect("0C:00:00:00:01:01"));
        assertEquals(badge.getSerial(), get(client.getSettingsController()::getDeviceId));
    }

    @Test
    public void wrongVerifyIsRefused() {
        CardClient client = connect("0C:00:00:00:01:02");
        // Takes the first GATT connection opened on the badge's device and writes on its write
        // characteristic directly, without going through the SDK.
        BluetoothGatt gatt = shadowOf(badge.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic write = gatt.getService(Badge.SERVICE).getCharacteristic(Badge.WRITE);
        // a verify frame carrying the address in the wrong order
        write.setValue(new byte[]{0x41, 0x49, 0x43, 0x44, 0x5F, 0x50, 0x01, 0, 0, 6,
                (byte) 0xA9, (byte) 0xA5, (byte) 0xA5, (byte) 0xA5, (byte) 0xA4, (byte) 0xA7, 0x0D, 0x0A});
        gatt.writeCharacteristic(write);
        shadowOf(Looper.getMainLooper()).idle();
        // After the bad frame, the next request fails with the badge's not-verified code.
        assertEquals(Badge.ERROR_NOT_VERIFIED, failure(client.getSettingsController()::getBatteryLevel));
    }

    @Test
    public void settingsReadAndChange() {
        SettingsController settings = connect("0C:00:00:00:01:03").getSettingsController();
        assertEquals("XL-C1", get(settings::getDeviceType));
        assertEquals("1.2.0", get(settings::getFirmwareVersion));
        assertEquals("xl-asr-1", get(settings::getAlgorithmModel));
        assertEquals("Voice recording card", get(settings::getProductInformation));
        assertEquals("1.0", get(settings::getProtocolVersion));
        ChargingInformation charging = get(settings::getChargingInformation);
        assertFalse(charging.isCharging());
        assertEquals(-120, charging.getCurrent());
        // Sizes are in bytes: 8 MiB in total, none used yet, so the available space equals the
        // total.
        assertEquals(8 * 1024 * 1024, (int) get(settings::getTotalSpace));
        assertEquals(0, (int) get(settings::getUsedSpace));
        assertEquals(8 * 1024 * 1024, (int) get(settings::getAvailableSpace));
        assertEquals(XiaoLuConstant.AUDIO_FORMAT_WAV, (int) get(settings::getAudioFormat));

        get((Callback<NoBody> cb) -> settings.setCardTimestamp(1700000000, cb));
        // Each setter above must succeed before its getter reads the value back.
        assertEquals(1700000000, (int) get(settings::getCardTimestamp));
        get((Callback<NoBody> cb) -> settings.bindUser("alice", cb));
        assertEquals("alice", get(settings::getBindUser));
        get((Callback<NoBody> cb) -> settings.unbindUser(cb));
        // After unbinding, the bound user reads back as an empty string.
        assertEquals("", get(settings::getBindUser));
        get((Callback<NoBody> cb) -> settings.setRecordMode(XiaoLuConstant.RECORD_MODE_NEAR, cb));
        get((Callback<NoBody> cb) -> settings.setAutoRecordEnabled(1, cb));
        get((Callback<NoBody> cb) -> settings.setRecordingLedShown(0, cb));
        get((Callback<NoBody> cb) -> settings.setKeepOriginalFile(1, cb));
        get((Callback<NoBody> cb) -> settings.setUMode(1, cb));
        // In order these are record mode, auto record, LED shown, keep original file and U mode.
        // RECORD_MODE_NEAR reads back as 3, and the flags read back as they were set.
        assertEquals(List.of(3, 1, 0, 1, 1), List.of(get(settings::getRecordMode), get(settings::getAutoRecordEnabled),
                get(settings::getRecordingLedShown), get(settings::getKeepOriginalFile), get(settings::getUMode)));
        get((Callback<NoBody> cb) -> settings.reset(cb));
        // reset brings all five to 1, 0, 1, 0, 0, whatever they were set to before.
        assertEquals(List.of(1, 0, 1, 0, 0), List.of(get(settings::getRecordMode), get(settings::getAutoRecordEnabled),
                get(settings::getRecordingLedShown), get(settings::getKeepOriginalFile), get(settings::getUMode)));
    }

    @Test
    public void recordingMakesFile() {
        SettingsController settings = connect("0C:00:00:00:01:04").getSettingsController();
        get(settings::startRecord);
        assertEquals(XiaoLuConstant.STATE_RECORDING, (int) get(settings::getRecordState));
        // The badge clock is in seconds, so it is multiplied to milliseconds for Date. The folder
        // is named from this time as yyyyMMdd and the file as yyyyMMddHHmmss.wav.
        Date start = new Date(badge.clock() * 1000);
        // Two seconds of looper time pass while recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        get(settings::stopRecord);
        assertEquals(XiaoLuConstant.STATE_IDLE, (int) get(settings::getRecordState));
        byte[] wav = badge.files(new SimpleDateFormat("yyyyMMdd", Locale.US).format(start))
                .get(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(start) + ".wav");
        // A 44-byte header plus 2 s × 8000 samples × 2 bytes gives 32044 bytes.
        assertEquals(44 + 2 * 8000 * 2, wav.length);
        // Used space rises from 0 to 32 after this one file.
        assertEquals(32, (int) get(settings::getUsedSpace));
    }

    @Test
    public void throughputUntilStopped() throws Exception {
        SettingsController settings = connect("0C:00:00:00:01:05").getSettingsController();
        // A thread-safe list, because it is appended from the callback while the test thread waits
        // and then reads it.
        List<Integer> indexes = new CopyOnWriteArrayList<>();
        CountDownLatch six = new CountDownLatch(6);
        settings.startThroughputTest(100, (byte) 40, new Answer<Throughput>() {
            @Override
            public void onSuccess(Throughput data) {
                indexes.add(data.getIndex());
                six.countDown();
            }
        });
        // Lets the start request go out before the test waits for six packets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Answer.runUntil(six);
        get(settings::stopThroughputTest);
        // Another second of looper time after stopping must add no packet, so exactly indexes 0 to
        // 5 remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(0, 1, 2, 3, 4, 5), indexes);

        // the plugin's Flow over the same test stops it when the collector has enough
        Flow<Integer> flow = FlowKt.take(new CardSettingsControllerImpl(settings).throughput(100, 40), 3);
        CountDownLatch collected = new CountDownLatch(1);
        // Collects the Flow into a list with runBlocking, called from Java with an explicit
        // continuation. It runs on its own thread because it blocks until three items arrive,
        // while the test thread must keep idling the main looper to deliver them.
        FutureTask<Object> packets = new FutureTask<>(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.toList(flow, new ArrayList<>(), continuation)));
        new Thread(() -> {
            packets.run();
            collected.countDown();
        }).start();
        // Advances main-looper time 10 ms per turn until the collector thread signals that it is
        // done.
        while (!collected.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Indexes start again at 0 for the new test run.
        assertEquals(List.of(0, 1, 2), packets.get());
    }

    @Test
    public void listDeleteAndDownload() throws Exception {
        FileController files = connect("0C:00:00:00:01:06").getFileController();
        byte[] content = new byte[5000];
        // A fixed seed makes the content, and so the download comparison, repeatable.
        new Random(7).nextBytes(content);
        badge.putFile("20251201", "a.wav", new byte[10]);
        for (int i = 0; i < 25; i++) {
            // 25 files, r00.wav to r24.wav, in one folder, enough to span three pages of 10.
            badge.putFile("20251202", String.format(Locale.US, "r%02d.wav", i), content);
        }
        assertEquals(List.of("20251201", "20251202"), get((Callback<CardDirList> cb) ->
                files.getDirTree(0, 10, cb)).getList().stream().map(d -> d.getName()).collect(Collectors.toList()));
        // Pages count from 0 with 10 entries each. Page 0 holds 10 files, page 2 holds the last
        // five (r20 to r24), and page 3 is empty.
        assertEquals(10, names(files, "20251202", 0).size());
        assertEquals(List.of("r20.wav", "r21.wav", "r22.wav", "r23.wav", "r24.wav"), names(files, "20251202", 2));
        assertEquals(List.of(), names(files, "20251202", 3));

        // The fifth entry of page 2 is r24.wav. Its fid, not its name, is what download and delete
        // take.
        CardFileList.CardFile last = get((Callback<CardFileList> cb) -> files.getCardFiles("20251202", 2, 10, cb)).getList().get(4);
        File local = File.createTempFile("card", ".wav");
        FileTransport transport = get((Callback<FileTransport> cb) -> files.requestCardFileDownload(last.getFid(), local.getPath(), cb));
        // The transport length equals the file size, and the local file receives exactly the
        // seeded bytes.
        assertEquals(5000, transport.getLength());
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));

        assertTrue(get((Callback<Boolean> cb) -> files.deleteCardFile(last.getFid(), cb)));
        assertFalse(badge.files("20251202").containsKey("r24.wav"));
        // After the delete, page 2 holds 4 files, so the listing reflects the removal.
        assertEquals(4, names(files, "20251202", 2).size());
    }

    private static List<String> names(FileController files, String dir, int page) {
        return get((Callback<CardFileList> cb) -> files.getCardFiles(dir, page, 10, cb)).getList().stream()
                .map(CardFileList.CardFile::getName).collect(Collectors.toList());
    }

    @Test
    public void fileErrors() {
        FileController files = connect("0C:00:00:00:01:07").getFileController();
        // A negative page, a page size of 9 or an empty folder name each fail with 401. A
        // well-formed name for a folder that does not exist gets the badge's no-dir code instead.
        assertEquals(401, failure((Callback<CardDirList> cb) -> files.getDirTree(-1, 10, cb)));
        assertEquals(401, failure((Callback<CardDirList> cb) -> files.getDirTree(0, 9, cb)));
        assertEquals(401, failure((Callback<CardFileList> cb) -> files.getCardFiles("", 0, 10, cb)));
        assertEquals(Badge.ERROR_NO_DIR, failure((Callback<CardFileList> cb) -> files.getCardFiles("19990101", 0, 10, cb)));
    }
}
