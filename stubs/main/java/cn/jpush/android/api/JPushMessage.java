// Stand-in for the JPush Android client (cn.jpush.android), whose push servers these machines can't
// reach: a plain local push service, with the calls and types the push plugin and its receiver use.
package cn.jpush.android.api;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The result of one alias, tag or mobile number operation, tied to its request by sequence. An
 * error code of 0 means success.
 */
public class JPushMessage {

    private final int sequence;
    private final int errorCode;
    private final String alias;
    private final Set<String> tags;
    private final String mobileNumber;

    JPushMessage(Intent intent) {
        sequence = intent.getIntExtra("sequence", 0);
        errorCode = intent.getIntExtra("errorCode", 0);
        alias = intent.getStringExtra("alias");
        ArrayList<String> list = intent.getStringArrayListExtra("tags");
        tags = list == null ? null : new HashSet<>(list);
        mobileNumber = intent.getStringExtra("mobileNumber");
    }

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }

    public Set<String> getTags() {
        return tags;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
