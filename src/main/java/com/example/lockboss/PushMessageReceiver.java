/*
 * Routes JPush callbacks to two places. Alias, tag and mobile number operation results all go to
 * the shared TagAliasOperatorHelper instance, which matches each result to its pending request by
 * sequence. Custom messages, and notifications that arrive or are opened, go to the Flutter push
 * plugin's static handlers.
 */
package com.example.lockboss;

import android.content.Context;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.selnetec.market.flutter_plugin_push.FlutterPluginPushPlugin;

/**
 * The app's JPush receiver: operation results go to the helper, pushes to the push plugin.
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        // All three operation callbacks share one handler, which tells the results apart by the
        // action stored for the sequence, not by which callback fired.
        TagAliasOperatorHelper.getInstance().onResult(message);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage message) {
        TagAliasOperatorHelper.getInstance().onResult(message);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
        TagAliasOperatorHelper.getInstance().onResult(message);
    }

    @Override
    public void onMessage(Context context, CustomMessage message) {
        // Only the message body and its extras are passed on to the plugin.
        FlutterPluginPushPlugin.onReceiveMessage(message.message, message.extra);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // Arrival and opening forward the same three fields, so the plugin can tell them apart
        // only by which of its methods is called.
        FlutterPluginPushPlugin.onReceiveNotification(message.notificationTitle, message.notificationContent,
                message.notificationExtras);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        FlutterPluginPushPlugin.onOpenNotification(message.notificationTitle, message.notificationContent,
                message.notificationExtras);
    }
}
