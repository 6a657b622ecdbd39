// Stand-in for the JPush Android client (cn.jpush.android), whose push servers these machines can't
// reach: a plain local push service, with the calls and types the push plugin and its receiver use.
package cn.jpush.android.api;

/**
 * A notification that arrived or that the user opened.
 */
public class NotificationMessage {

    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
