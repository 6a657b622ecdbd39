/*
 * Wraps JPush calls behind methods that the channel handler invokes, holding the context they all
 * need. Each tag, alias or mobile-number request first increments a shared sequence counter and
 * registers the Flutter result with TagAliasOperatorHelper under that number. It then issues the
 * JPush call with the same number and leaves the reply to the helper. The remaining methods call
 * JPush directly and return nothing, except getRegistrationID, which returns the ID.
 */
package com.selnetec.market.flutter_plugin_push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.example.lockboss.TagAliasOperatorHelper;

import io.flutter.plugin.common.MethodChannel;

import java.util.Set;

public class PushAgent {

    /**
     * 推送实现代理类
     *
     */

    public static final String TAG = "PushAgent";
    /**
     * Incremented before each request, so the first request uses 2 and no two requests from one
     * agent share a number; a new agent starts again at 1.
     */
    private int sequence = 1;

    private Context context;

    public PushAgent(Context context) {
        this.context = context;
    }

    //初始化
    public void init() {
        //极光 
        JPushInterface.init(context);
    }

    public void setAlias(String alias, MethodChannel.Result result) {
        sequence++;
        Log.e(TAG, "设置别名:" + alias);
        // The same number goes to the helper and to JPush, which lets the helper pair JPush's
        // reply with this result.
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 2, "" + alias, null, true, result);

        JPushInterface.setAlias(context, sequence, alias);
    }

    public void deleteAlias(MethodChannel.Result result) {
        sequence++;
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 3, null, null, true, result);

        JPushInterface.deleteAlias(context, sequence);
    }

    public void getAlias(MethodChannel.Result result) {
        sequence++;
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 5, null, null, true, result);

        JPushInterface.getAlias(context, sequence);
    }

    public void addTags(Set<String> tags, MethodChannel.Result result) {
        sequence++;
        // Tag calls pass false where alias calls pass true, and each tag action reuses the number
        // of its alias counterpart, for example 2 for both setAlias and setTags.
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 1, null, tags, false, result);

        JPushInterface.addTags(context, sequence, tags);
    }

    public void setTags(Set<String> tags, MethodChannel.Result result) {
        sequence++;
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 2, null, tags, false, result);
        JPushInterface.setTags(context, sequence, tags);
    }

    public void deleteTags(Set<String> tags, MethodChannel.Result result) {
        sequence++;
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 3, null, tags, false, result);

        JPushInterface.deleteTags(context, sequence, tags);
    }

    public void cleanTags(MethodChannel.Result result) {
        sequence++;
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 4, null, null, false, result);
        JPushInterface.cleanTags(context, sequence);
    }

    public void getAllTags(MethodChannel.Result result) {
        sequence++;
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 5, null, null, false, result);
        JPushInterface.getAllTags(context, sequence);
    }

    public void setMobileNumber(String phoneNumber, MethodChannel.Result result) {
        sequence++;
        // The phone number travels in the alias slot of the helper call, with its own action
        // number.
        TagAliasOperatorHelper.getInstance().setTagAliasBean(sequence, 7, phoneNumber, null, false, result);

        JPushInterface.setMobileNumber(context, sequence, phoneNumber);
    }

    public void stopPush() {
        JPushInterface.stopPush(context);
    }

    public void resumePush() {
        JPushInterface.resumePush(context);
    }

    public void clearAllNotifications() {
        JPushInterface.clearAllNotifications(context);
    }

    public String getRegistrationID() {
        // Queries JPush twice, once for the log and once for the return value.
        Log.e(TAG, "getRegistrationID:" + JPushInterface.getRegistrationID(context));
        return JPushInterface.getRegistrationID(context);
    }

    public void launchApp() {


        Log.e(TAG, "重启应用");
        // Builds the package's own launch intent and starts it from the stored context.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }
}
