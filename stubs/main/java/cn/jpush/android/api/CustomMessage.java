// Stand-in for the JPush Android client (cn.jpush.android), whose push servers these machines can't
// reach: a plain local push service, with the calls and types the push plugin and its receiver use.
package cn.jpush.android.api;

/**
 * A custom message: delivered to the app only, never shown.
 */
public class CustomMessage {

    public String message;
    public String extra;
}
