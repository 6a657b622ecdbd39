package com.example.lockboss;

import android.util.SparseArray;

import cn.jpush.android.api.JPushMessage;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Set;

/**
 * Keeps each pending alias, tag or mobile number request by its sequence and answers it once
 * JPush reports that sequence. Actions: 1 add, 2 set, 3 delete, 4 clean, 5 get, 7 mobile number.
 */
public class TagAliasOperatorHelper {

    private static final TagAliasOperatorHelper INSTANCE = new TagAliasOperatorHelper();

    private final SparseArray<TagAliasBean> pending = new SparseArray<>();

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void setTagAliasBean(int sequence, int action, String alias, Set<String> tags,
                                             boolean isAliasAction, MethodChannel.Result result) {
        pending.put(sequence, new TagAliasBean(action, isAliasAction, result));
    }

    /**
     * On success the request gets what its action asked for: the alias, the tag list or the
     * mobile number, or true for delete alias and clean tags. On failure an error with JPush's
     * code. A sequence with nothing pending is ignored.
     */
    public void onResult(JPushMessage message) {
        TagAliasBean bean;
        synchronized (this) {
            bean = pending.get(message.getSequence());
            pending.remove(message.getSequence());
        }
        if (bean == null) {
            return;
        }
        if (message.getErrorCode() != 0) {
            bean.result.error(String.valueOf(message.getErrorCode()), "JPush error " + message.getErrorCode(), null);
        } else if (bean.action == 4 || bean.isAliasAction && bean.action == 3) {
            bean.result.success(true);
        } else if (bean.isAliasAction) {
            bean.result.success(message.getAlias());
        } else if (bean.action == 7) {
            bean.result.success(message.getMobileNumber());
        } else {
            bean.result.success(new ArrayList<>(message.getTags()));
        }
    }

    private static class TagAliasBean {
        final int action;
        final boolean isAliasAction;
        final MethodChannel.Result result;

        TagAliasBean(int action, boolean isAliasAction, MethodChannel.Result result) {
            this.action = action;
            this.isAliasAction = isAliasAction;
            this.result = result;
        }
    }
}
