// Stand-in for the JPush Android client (cn.jpush.android), whose push servers these machines can't
// reach: a plain local push service, with the calls and types the push plugin and its receiver use.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A local push service. It keeps the alias, the tags and the mobile number of this install, hands
 * out one registration ID per install, reports each operation's result to the app's receiver by
 * broadcast, and delivers what a sender hands it, unless push is stopped.
 */
public class JPushInterface {

    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";

    /** What a sender can hand the service. */
    public static final int PUSH_NOTIFICATION = 0;
    public static final int PUSH_MESSAGE = 1;
    public static final int PUSH_OPENED = 2;

    /** The error of an operation with an empty alias or mobile number. */
    public static final int ERROR_INVALID = 6001;

    private static final String CHANNEL = "jpush";
    private static int notificationId;

    private JPushInterface() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (!store(context).contains("registrationId")) {
            // In this stub the registration ID is made at once on the device from a random UUID,
            // whereas the JPush client gets it from its servers.
            store(context).edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "").substring(0, 19)).apply();
        }
    }

    /** "" until init has registered this install. */
    public static String getRegistrationID(Context context) {
        return store(context).getString("registrationId", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        if (alias == null || alias.isEmpty()) {
            report(context, "alias", sequence, ERROR_INVALID, null, null, null);
            return;
        }
        store(context).edit().putString("alias", alias).apply();
        report(context, "alias", sequence, 0, alias, null, null);
    }

    public static void deleteAlias(Context context, int sequence) {
        store(context).edit().remove("alias").apply();
        report(context, "alias", sequence, 0, null, null, null);
    }

    public static void getAlias(Context context, int sequence) {
        report(context, "alias", sequence, 0, store(context).getString("alias", null), null, null);
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        Set<String> all = new HashSet<>(store(context).getStringSet("tags", new HashSet<>()));
        all.addAll(tags);
        store(context).edit().putStringSet("tags", all).apply();
        report(context, "tag", sequence, 0, null, tags, null);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        store(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        report(context, "tag", sequence, 0, null, tags, null);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> all = new HashSet<>(store(context).getStringSet("tags", new HashSet<>()));
        all.removeAll(tags);
        store(context).edit().putStringSet("tags", all).apply();
        report(context, "tag", sequence, 0, null, tags, null);
    }

    public static void cleanTags(Context context, int sequence) {
        store(context).edit().remove("tags").apply();
        report(context, "tag", sequence, 0, null, new HashSet<>(), null);
    }

    public static void getAllTags(Context context, int sequence) {
        report(context, "tag", sequence, 0, null, store(context).getStringSet("tags", new HashSet<>()), null);
    }

    public static void setMobileNumber(Context context, int sequence, String mobileNumber) {
        if (mobileNumber == null || mobileNumber.isEmpty()) {
            report(context, "mobile", sequence, ERROR_INVALID, null, null, null);
            return;
        }
        store(context).edit().putString("mobileNumber", mobileNumber).apply();
        report(context, "mobile", sequence, 0, null, null, mobileNumber);
    }

    public static void stopPush(Context context) {
        store(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        store(context).edit().putBoolean("stopped", false).apply();
    }

    public static void clearAllNotifications(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /**
     * The service's one sending entry: a notification is shown and reported as arrived, a custom
     * message is reported, an opened notification is reported as opened. Nothing arrives while push
     * is stopped.
     */
    public static void push(Context context, int kind, String title, String content, String extras) {
        // push and dispatch exist only in this stub, not in the JPush client, where pushes come
        // from its servers and the client itself passes them to the receiver.
        if (store(context).getBoolean("stopped", false)) {
            return;
        }
        if (kind == PUSH_NOTIFICATION) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(++notificationId, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(title)
                    .setContentText(content)
                    .build());
        }
        context.sendBroadcast(new Intent(ACTION_RECEIVER_MESSAGE).setPackage(context.getPackageName())
                .putExtra("kind", kind == PUSH_MESSAGE ? "message" : kind == PUSH_OPENED ? "opened" : "arrived")
                .putExtra("title", title)
                .putExtra("content", content)
                .putExtra("extras", extras));
    }

    private static void report(Context context, String kind, int sequence, int errorCode, String alias,
                               Set<String> tags, String mobileNumber) {
        context.sendBroadcast(new Intent(ACTION_RECEIVER_MESSAGE).setPackage(context.getPackageName())
                .putExtra("kind", kind)
                .putExtra("sequence", sequence)
                .putExtra("errorCode", errorCode)
                .putExtra("alias", alias)
                .putStringArrayListExtra("tags", tags == null ? null : new ArrayList<>(tags))
                .putExtra("mobileNumber", mobileNumber));
    }

    /** Hands one report to the matching method of the app's receiver. */
    public static void dispatch(JPushMessageReceiver receiver, Context context, Intent intent) {
        String kind = String.valueOf(intent.getStringExtra("kind"));
        switch (kind) {
            case "alias":
                receiver.onAliasOperatorResult(context, new JPushMessage(intent));
                break;
            case "tag":
                receiver.onTagOperatorResult(context, new JPushMessage(intent));
                break;
            case "mobile":
                receiver.onMobileNumberOperatorResult(context, new JPushMessage(intent));
                break;
            case "message":
                CustomMessage message = new CustomMessage();
                message.message = intent.getStringExtra("content");
                message.extra = intent.getStringExtra("extras");
                receiver.onMessage(context, message);
                break;
            default:
                NotificationMessage notification = new NotificationMessage();
                notification.notificationTitle = intent.getStringExtra("title");
                notification.notificationContent = intent.getStringExtra("content");
                notification.notificationExtras = intent.getStringExtra("extras");
                if (kind.equals("opened")) {
                    receiver.onNotifyMessageOpened(context, notification);
                } else {
                    receiver.onNotifyMessageArrived(context, notification);
                }
        }
    }
}
