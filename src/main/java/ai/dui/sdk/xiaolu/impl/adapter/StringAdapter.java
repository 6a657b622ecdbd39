package ai.dui.sdk.xiaolu.impl.adapter;

/**
 * An adapter for UTF-8 string.
 */
public class StringAdapter implements DataAdapter<String> {

    @Override
    public String fromByte(byte[] value) {
        // Uses the platform default charset, which is UTF-8 on Android.
        return new String(value);
    }

}
