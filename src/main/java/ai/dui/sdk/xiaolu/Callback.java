package ai.dui.sdk.xiaolu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of one card request: the decoded value, or the card's or SDK's error code.
 */
public interface Callback<T> {

    void onSuccess(@NonNull T data);

    void onFailure(int code, @Nullable Exception e);
}
