/*
 * Exercises the card SDK end to end under Robolectric, with main passing its arguments through a
 * system property to the JUnit test. run() brings a badge into range, scans with the SDK's card
 * filter, connects, and waits for the connected state before getting the controllers. Each later
 * request goes through show(), which blocks on an Answer while pumping the main looper. Later
 * steps depend on earlier results: the last folder listed and the last file in it choose what is
 * downloaded and then deleted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import ai.dui.sdk.xiaolu.Callback;
import ai.dui.sdk.xiaolu.CardClient;
import ai.dui.sdk.xiaolu.FileController;
import ai.dui.sdk.xiaolu.FileTransport;
import ai.dui.sdk.xiaolu.SettingsController;
import ai.dui.sdk.xiaolu.XiaoLuSdk;
import ai.dui.sdk.xiaolu.model.CardDirList;
import ai.dui.sdk.xiaolu.model.CardFileList;
import ai.dui.sdk.xiaolu.model.NoBody;
import ai.dui.sdk.xiaolu.model.Throughput;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import badge.Badge;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * The card SDK end to end against a badge stand-in: scan, connect and verify, read and change
 * settings, record, list, download, delete, and a throughput test, printing each result.
 * Arguments: badge address, badge name, download path.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Renders each successful value as JSON for printing.
     */
    private static final Gson GSON = new Gson();

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: SdkExample <badge address> <badge name> <download path>");
            System.exit(2);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(SdkExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Hands a fresh Answer to the request, waits up to five seconds for it, and prints the value
     * as JSON or the failure code. It returns null on failure.
     */
    private static <T> T show(String label, Consumer<Callback<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        T value = answer.get();
        // code() does not wait again here, because get() has already opened the latch.
        System.out.println(label + ": " + (value == null ? "failed, code " + answer.code() : GSON.toJson(value)));
        return value;
    }

    @Test
    public void run() {
        // There is no default, so the test needs main to set the property.
        String[] args = System.getProperty("example.args").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The badge's address and name come from the arguments; it is brought into range at -48.
        Badge badge = new Badge(args[0], args[1]);
        badge.comeIntoRange(-48);

        // One-element array so the scan callback can store the device for the connect below.
        BluetoothDevice[] found = new BluetoothDevice[1];
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(
                Collections.singletonList(XiaoLuSdk.getCardScanFilter()), new ScanSettings.Builder().build(),
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        found[0] = result.getDevice();
                        System.out.println("in range: " + result.getDevice().getName() + " " + result.getDevice().getAddress());
                    }
                });

        CountDownLatch connected = new CountDownLatch(1);
        // Set before connecting so the transition to connected is not missed; only that state
        // opens the latch.
        XiaoLuSdk.setCardStateChangedCallback((client, state) -> {
            System.out.println("state: " + (state == XiaoLuSdk.STATE_CONNECTED ? "connected" : "disconnected"));
            if (state == XiaoLuSdk.STATE_CONNECTED) {
                connected.countDown();
            }
        });
        CardClient client = XiaoLuSdk.connectCardDevice(app, found[0]);
        // Pumps the main looper until connected, throwing after five seconds.
        Answer.runUntil(connected);
        SettingsController settings = client.getSettingsController();
        FileController files = client.getFileController();

        show("device type", settings::getDeviceType);
        show("device id", settings::getDeviceId);
        show("battery", settings::getBatteryLevel);
        show("charging", settings::getChargingInformation);
        show("firmware", settings::getFirmwareVersion);
        show("algorithm model", settings::getAlgorithmModel);
        show("product", settings::getProductInformation);
        show("protocol", settings::getProtocolVersion);
        show("bound user", settings::getBindUser);
        show("card time", settings::getCardTimestamp);
        show("total space", settings::getTotalSpace);
        show("used space", settings::getUsedSpace);
        show("available space", settings::getAvailableSpace);
        show("record mode", settings::getRecordMode);
        show("record state", settings::getRecordState);
        show("audio format", settings::getAudioFormat);
        show("auto record", settings::getAutoRecordEnabled);
        show("recording LED", settings::getRecordingLedShown);
        show("keep original", settings::getKeepOriginalFile);
        show("U mode", settings::getUMode);

        // Seconds since the epoch, as an int.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The typed lambda parameter lets show() infer T as NoBody; the value is then read back to
        // confirm it.
        show("set card time " + now, (Callback<NoBody> cb) -> settings.setCardTimestamp(now, cb));
        show("card time", settings::getCardTimestamp);
        show("set record mode 3", (Callback<NoBody> cb) -> settings.setRecordMode(3, cb));
        show("record mode", settings::getRecordMode);

        show("start record", settings::startRecord);
        show("record state", settings::getRecordState);
        // Lets three seconds of main-looper time pass between starting and stopping the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show("stop record", settings::stopRecord);

        // First page of up to ten folders from offset 0. The last entry is chosen, so at least one
        // folder must be listed.
        CardDirList dirs = show("dirs", (Callback<CardDirList> cb) -> files.getDirTree(0, 10, cb));
        String day = dirs.getList().get(dirs.getList().size() - 1).getName();
        CardFileList dayFiles = show("files of " + day, (Callback<CardFileList> cb) -> files.getCardFiles(day, 0, 10, cb));
        List<CardFileList.CardFile> list = dayFiles.getList();
        String fid = list.get(list.size() - 1).getFid();
        // Downloads to the path given as the third argument.
        FileTransport transport = show("download " + fid,
                (Callback<FileTransport> cb) -> files.requestCardFileDownload(fid, args[2], cb));
        System.out.println("downloaded " + transport.getLength() + " bytes to " + transport.getLocalPath());
        // Deletes the downloaded file, then lists the folder again so its absence shows.
        show("delete " + fid, (Callback<Boolean> cb) -> files.deleteCardFile(fid, cb));
        show("files of " + day, (Callback<CardFileList> cb) -> files.getCardFiles(day, 0, 10, cb));

        CountDownLatch packets = new CountDownLatch(5);
        // Packet size is 32; onSuccess counts down once for each packet that arrives.
        settings.startThroughputTest(10, (byte) 32, new Callback<Throughput>() {
            @Override
            public void onSuccess(Throughput data) {
                System.out.println("throughput packet " + data.getIndex());
                packets.countDown();
            }

            @Override
            public void onFailure(int code, Exception e) {
                System.out.println("throughput failed, code " + code);
            }
        });
        // ten packets a second: five arrive in 400 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // If the test fails instead, the latch never reaches zero and runUntil throws after five
        // seconds.
        Answer.runUntil(packets);
        show("stop throughput", settings::stopThroughputTest);
        client.disconnect();
    }
}
