/*
 * Runs a script of text steps against the card, push and player plugins under Robolectric, playing
 * the parts of the Flutter engine, the activity and the Android system around them. main passes
 * its arguments through a system property to the JUnit test run(). run() calls start() first,
 * because every step needs the activity and engine it creates. start() attaches the plugins in one
 * of two ways: old registrar style or the newer binding style. step() performs one action, then
 * settles the loopers and prints any new toasts, notifications and started activities, comparing
 * against state saved from the previous step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import badge.Badge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selnetec.flutter_exo_player.FlutterExoPlayerPlugin;
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin;
import com.selnetec.market.flutter_plugin_push.FlutterPluginPushPlugin;

import cn.jpush.android.api.JPushInterface;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The program's start: does the Flutter engine's part for the plugins, as an app's plugin
 * registrant and activity would, then runs a script of steps, printing what happens.
 * Arguments: [--registrar] script. With --registrar the plugins are wired the old embedding's way.
 */
@RunWith(RobolectricTestRunner.class)
public class Host implements ActivityPluginBinding, PluginRegistry.Registrar, DartExecutor.DartListener {

    /**
     * Used by show() to render any value other than null or a String as JSON.
     */
    private static final Gson GSON = new Gson();

    /** Every line printed, in order. */
    public final List<String> out = new ArrayList<>();
    /** The badges brought into range. */
    public final List<Badge> badges = new ArrayList<>();
    /**
     * Filled by the plugins through addActivityResultListener in either attach mode, since this
     * host serves as both Registrar and ActivityPluginBinding; bluetooth() offers enable results
     * to them.
     */
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionsListeners = new ArrayList<>();
    private FlutterEngine engine;
    private Activity activity;
    /**
     * The permission request last answered; compared by identity so a later "permission" step does
     * not answer the same request again.
     */
    private ShadowActivity.PermissionsRequest answeredPermissions;
    /**
     * Toast count already reported; start() sets it to the count at the end of startup, so toasts
     * shown while attaching are not printed.
     */
    private int toasts;
    /**
     * Notifications seen after the previous step; step() compares against it to find new and
     * removed ones, then replaces it.
     */
    private List<Notification> notifications = new ArrayList<>();

    /**
     * JUnitCore.runClasses takes no arguments, so they travel newline-joined in a system property
     * and run() splits them back; exit code 2 means usage, 1 a test failure, 0 success.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Host [--registrar] <script>");
            System.exit(2);
        }
        // Has Robolectric instrument the Android classes itself rather than use its
        // preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("host.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        // Run by a plain JUnit runner, the property is absent, the default "" splits to one empty
        // string, and the test returns without doing anything.
        String[] args = System.getProperty("host.args", "").split("\n");
        if (args[0].isEmpty()) {
            return; // run only from main
        }
        // The script is the last argument, so with a single argument that argument is both the
        // mode check, which fails, and the script path.
        start(args[0].equals("--registrar"));
        // Lines are run in file order; blank lines and lines whose trimmed text starts with # are
        // skipped.
        for (String line : Files.readAllLines(Paths.get(args[args.length - 1]))) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                step(line.trim());
            }
        }
    }

    /** Attaches the plugins to the engine and the activity, and listens to their event channels. */
    public void start(boolean registrar) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() moves the activity through create, start and resume, so plugins attach to a
        // running activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This host is the engine's DartListener; its onMethodCall and onEvent print what reaches
        // it.
        engine = new FlutterEngine(this);
        // the app's launch activity, as its manifest would declare it
        ComponentName launcher = new ComponentName(activity.getPackageName(), Activity.class.getName());
        // Registers the activity class under the MAIN/LAUNCHER filter so that a package-manager
        // lookup of the app's launch activity finds one.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, launch);
        // In registrar mode registerWith receives this host, which supplies activity, context,
        // messenger and listener registration through the Registrar methods below.
        if (registrar) {
            FlutterXiaoluPlugin.registerWith(this);
            FlutterPluginPushPlugin.registerWith(this);
            // the player plugin has no old-embedding registration
            new FlutterExoPlayerPlugin().onAttachedToEngine(
                    new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine));
        } else {
            // One binding is shared by all three plugins; only the card plugin is also attached to
            // the activity.
            FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine);
            FlutterXiaoluPlugin plugin = new FlutterXiaoluPlugin();
            plugin.onAttachedToEngine(binding);
            plugin.onAttachedToActivity(this);
            new FlutterPluginPushPlugin().onAttachedToEngine(binding);
            new FlutterExoPlayerPlugin().onAttachedToEngine(binding);
        }
        // Subscribes to the card plugin's state event channel with null arguments; events then
        // print through onEvent.
        engine.getDartExecutor().listen("plugins.wxb.com/flutter_xiaolu_plugin/state", null);
        toasts = ShadowToast.shownToastCount();
    }

    public void step(String line) {
        print("> " + line);
        // At most four words, so the JSON argument of a call step may contain spaces.
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "card":
                // "card <address> <name>" creates a badge and brings it into range at -50.
                Badge badge = new Badge(words[1], words[2]);
                badge.comeIntoRange(-50);
                badges.add(badge);
                print("card " + words[2] + " in range, serial " + badge.getSerial());
                break;
            case "bluetooth":
                bluetooth(words[1].equals("on"));
                break;
            case "permission":
                permission(words[1].equals("grant"));
                break;
            case "wait":
                // Advances the main looper clock in 10 ms slices, settling after each, so timeouts
                // and delayed posts fire in order; "wait 25" runs slices at 0, 10 and 20, which is
                // 30 ms.
                for (long waited = 0; waited < Long.parseLong(words[1]); waited += 10) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    settle();
                }
                break;
            case "wav":
                wav(words[1], Long.parseLong(words[2]));
                break;
            case "push":
                push(line);
                break;
            case "call":
                // "call <channel> <method> [json]" plays Dart invoking a plugin method; the JSON
                // is converted as the codec would deliver it.
                call(words[1], words[2], words.length > 3 ? toJava(JsonParser.parseString(words[3])) : null);
                break;
            default:
                // An unknown step is printed, not fatal; settling and reporting below still
                // happen.
                print("unknown step: " + line);
        }
        settle();
        // When several toasts appear within one step, only the latest one's text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification notification : shown) {
            // A notification counts as new when the previous step's list does not contain it.
            if (!notifications.contains(notification)) {
                print("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        // Fewer notifications than before means some were removed; only the count is printed.
        if (shown.size() < notifications.size()) {
            print("notifications shown: " + shown.size());
        }
        notifications = shown;
        // Drains every activity start recorded so far, printing the component's short name, or the
        // action for an implicit intent.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            print("activity started: " + (started.getComponent() == null ? started.getAction()
                    : started.getComponent().flattenToShortString()));
        }
    }

    /** Writes a WAV file of silence lasting this long, 8 kHz 16-bit mono. */
    private void wav(String path, long millis) {
        // 8000 Hz, 16 bits, one channel, signed, little-endian.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // For example, 250 ms gives 2000 frames, and at two bytes per frame a buffer of 4000 zero
        // bytes.
        long frames = 8000 * millis / 1000;
        try (AudioInputStream silence = new AudioInputStream(new ByteArrayInputStream(new byte[(int) frames * 2]), format, frames)) {
            AudioSystem.write(silence, AudioFileFormat.Type.WAVE, new File(path));
        } catch (IOException e) {
            // Wrapped as unchecked, so step() needs no throws clause; the error ends the run.
            throw new UncheckedIOException(e);
        }
        print("wrote " + path + ", " + millis + " ms");
    }

    /** A sender hands the push service a notification, a custom message or an opened notification. */
    private void push(String line) {
        // Kinds "notification" and "open" take a one-word title and a one-word text; "message"
        // takes one word of content. Anything after these is extras: "push notification Hi there
        // {"a":1}" gives parts ["Hi", "there", "{"a":1}"].
        String[] words = line.split("\\s+", 3);
        int fields = words[1].equals("message") ? 1 : 2;
        String[] parts = words[2].split("\\s+", fields + 1);
        String extras = parts.length > fields ? parts[fields] : null;
        switch (words[1]) {
            case "notification":
                JPushInterface.push(activity.getApplicationContext(), JPushInterface.PUSH_NOTIFICATION, parts[0], parts[1], extras);
                break;
            case "open":
                JPushInterface.push(activity.getApplicationContext(), JPushInterface.PUSH_OPENED, parts[0], parts[1], extras);
                break;
            default:
                // Any other kind is sent as a custom message with no title; for a kind other than
                // "message", fields is 2, so only the first word becomes content and the third
                // becomes extras.
                JPushInterface.push(activity.getApplicationContext(), JPushInterface.PUSH_MESSAGE, null, parts[0], extras);
        }
    }

    /** True when a printed line starts with this. */
    public boolean printed(String start) {
        // Prefix match over every line printed so far.
        return out.stream().anyMatch(line -> line.startsWith(start));
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** Runs what is due on the main looper and the SDK's thread until neither has more. */
    private void settle() {
        // Runs at most 1000 rounds. Each round idles the main looper, then every other looper
        // whose thread is alive, and returns once the main looper has nothing due, even if other
        // loopers do.
        Looper main = Looper.getMainLooper();
        for (int i = 0; i < 1000; i++) {
            shadowOf(main).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (shadowOf(main).isIdle()) {
                return;
            }
        }
    }

    private void call(String channel, String method, Object arguments) {
        // One-element array so the anonymous Result can set a flag the method reads afterwards.
        boolean[] replied = {false};
        String label = method;
        engine.getDartExecutor().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replied[0] = true;
                print("reply " + label + ": " + show(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replied[0] = true;
                print("error " + label + ": " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                replied[0] = true;
                print("not implemented: " + label);
            }
        });
        settle();
        // The plugin can still answer later, for example after a card response, and the reply then
        // prints during a later step.
        if (!replied[0]) {
            print("no reply yet: " + label);
        }
    }

    /** Bluetooth turns on or off, Android broadcasts it, and a pending enable request is answered. */
    private void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Read before the change so the broadcast can carry both the previous and the new state.
        int previous = adapter.getState();
        shadowOf(adapter).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // The next activity started for result is consumed; only an enable-Bluetooth request is
        // answered, with OK when turning on and CANCELED when turning off.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            print("enable request answered: " + (on ? "ok" : "cancelled"));
            // Iterates a copy so that listeners added during the callback do not disturb the loop;
            // the first listener that returns true stops delivery.
            for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
                if (listener.onActivityResult(request.requestCode, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null)) {
                    break;
                }
            }
        }
    }

    /** Sets the location permission, and answers a pending request for it. */
    private void permission(boolean grant) {
        String location = android.Manifest.permission.ACCESS_FINE_LOCATION;
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(location);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(location);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermissions) {
            return;
        }
        answeredPermissions = request;
        // Every requested permission gets the same result, including any other than location.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        print("permission request answered: " + (grant ? "granted" : "denied"));
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionsListeners)) {
            if (listener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)) {
                break;
            }
        }
    }

    /** JSON as the engine's codec would hand it over: whole numbers as Integer or Long. */
    private static Object toJava(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        } else if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        } else if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
            return map;
        } else if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean();
        } else if (json.getAsJsonPrimitive().isString()) {
            return json.getAsString();
        }
        // A non-integral number stays a Double. A whole number becomes an Integer if it fits,
        // otherwise a Long: 3 and 3.0 give Integer 3, 5000000000 gives Long, 2.5 gives Double.
        double number = json.getAsDouble();
        if (number != Math.rint(number)) {
            return number;
        }
        return number == (int) number ? (Object) (int) number : (Object) (long) number;
    }

    private static String show(Object value) {
        // A null or a String prints as is; anything else prints as JSON, so a map prints as
        // {"a":1}.
        return value == null || value instanceof String ? String.valueOf(value) : GSON.toJson(value);
    }

    @Override
    public void onMethodCall(String channel, String method, Object arguments) {
        // Calls that plugins send toward Dart.
        print("dart <- " + method + ": " + show(arguments));
    }

    @Override
    public void onEvent(String channel, Object event) {
        print("event <- " + show(event));
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public Context context() {
        // The application context, not the activity itself.
        return activity.getApplicationContext();
    }

    @Override
    public BinaryMessenger messenger() {
        // The same executor that call() invokes methods through.
        return engine.getDartExecutor();
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsListeners.add(listener);
    }
}
