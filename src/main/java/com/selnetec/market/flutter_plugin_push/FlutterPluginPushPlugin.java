/*
 * Connects a Flutter method channel named flutter_plugin_push to a PushAgent, under both the
 * current and the pre-1.12 embedding. Each registration path builds a new agent from the
 * application context and a new channel. It stores both in static fields that every handler
 * instance and the static callbacks share, so the latest registration wins. Calls from Dart are
 * dispatched by method name to the agent, and the static on* methods push notification and message
 * events back to Dart on the main thread.
 */
package com.selnetec.market.flutter_plugin_push;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlutterPluginPushPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Static so the static event callbacks can reach it; it stays null until a registration has
     * run.
     */
    public static MethodChannel channel;

    public static PushAgent pushAgent = null;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Replaces any earlier agent and channel; the handler instance created below reads them
        // through the static fields.
        pushAgent = new PushAgent(flutterPluginBinding.getApplicationContext());
        Log.e(PushAgent.TAG, "新版初始化:推送插件");
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "flutter_plugin_push");
        channel.setMethodCallHandler(new FlutterPluginPushPlugin());
    }

    // Registration for projects using the pre-1.12 Android embedding.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Same setup as onAttachedToEngine, but the context and messenger come from the registrar.
        pushAgent = new PushAgent(registrar.context());
        Log.e(PushAgent.TAG, "旧版初始化:推送插件");
        channel = new MethodChannel(registrar.messenger(), "flutter_plugin_push");
        channel.setMethodCallHandler(new FlutterPluginPushPlugin());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Calls that pass result are answered later through the tag/alias helper. init, stopPush,
        // resumePush, clearAllNotifications and launchApp answer null at once.
        switch (call.method) {

            case "init": {
                pushAgent.init();
                result.success(null);

            }
            break;
            case "setAlias": {
                // The argument must be a single string, or the cast fails.
                String alias = (String) call.arguments;
                pushAgent.setAlias(alias, result);
            }
            break;
            case "deleteAlias": {
                pushAgent.deleteAlias(result);
            }
            break;
            case "getAlias": {
                pushAgent.getAlias(result);
            }
            break;
            case "addTags": {
                // The Dart list is copied into a set, so duplicates collapse: ["a","a","b"]
                // becomes {"a","b"}; the argument must be a list.
                List<String> tagStr = (List<String>) call.arguments;
                Set<String> tags = new HashSet<>(tagStr);
                pushAgent.addTags(tags, result);
            }
            break;
            case "setTags": {
                List<String> tagStr = (List<String>) call.arguments;
                Set<String> tags = new HashSet<>(tagStr);
                pushAgent.setTags(tags, result);
            }
            break;
            case "deleteTags": {
                List<String> tagStr = (List<String>) call.arguments;
                Set<String> tags = new HashSet<>(tagStr);
                pushAgent.deleteTags(tags, result);
            }
            break;
            case "cleanTags": {
                pushAgent.cleanTags(result);
            }
            break;
            case "getAllTags": {
                pushAgent.getAllTags(result);
            }
            break;
            case "stopPush": {
                pushAgent.stopPush();
                result.success(null);
            }
            break;
            case "resumePush": {
                pushAgent.resumePush();
                result.success(null);
            }
            break;
            case "clearAllNotifications": {
                pushAgent.clearAllNotifications();
                result.success(null);
            }
            break;
            case "getRegistrationID": {
                // Answered at once with the agent's current ID rather than through the helper.
                String registrationID = pushAgent.getRegistrationID();
                result.success(registrationID);
            }
            break;
            case "setMobileNumber": {
                String phoneNumber = (String) call.arguments;
                pushAgent.setMobileNumber(phoneNumber, result);
            }
            break;
            case "launchApp": {
                // The launch runs later on the main thread while the reply is sent immediately, so
                // success does not mean the app has launched.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pushAgent.launchApp();
                    }
                });
                result.success(null);

            }
            break;



            default:
                // Unknown method names report notImplemented to Dart.
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only logs; the static channel and agent stay set after detaching.
        Log.e(PushAgent.TAG, "onDetachedFromEngine:" + channel);

    }

    //接受自定义通知
    static public void onReceiveNotification(String title, String alert, String extras) {
        // Posting to the main looper lets this be called from any thread, since channel calls must
        // run on the platform thread; Dart receives a map with title, alert and extras.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> notification = new HashMap<>();
                notification.put("title", title);
                notification.put("alert", alert);
                notification.put("extras", extras);
                channel.invokeMethod("onReceiveNotification", notification);
            }
        });

    }

    //接受消息
    static public void onReceiveMessage(String message, String extras) {
        // Uses the same hop to the main thread; Dart receives a map with message and extras.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> msg = new HashMap<>();
                msg.put("message", message);
                msg.put("extras", extras);
                channel.invokeMethod("onReceiveMessage", msg);
            }
        });

    }

    //打开通知
    static public void onOpenNotification(String title, String alert, String extras) {
        Log.e(PushAgent.TAG, "onOpenNotification:" + channel);
        // Posts onOpenNotification with the same three keys as onReceiveNotification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> notification = new HashMap<>();
                notification.put("title", title);
                notification.put("alert", alert);
                notification.put("extras", extras);
                channel.invokeMethod("onOpenNotification", notification);
            }
        });

    }
}
