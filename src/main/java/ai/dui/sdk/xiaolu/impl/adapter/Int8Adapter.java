/*
 * Turns a one-byte payload into an int.
 */
package ai.dui.sdk.xiaolu.impl.adapter;

/**
 * An adapter for 8-bit unsigned integer.
 */
public class Int8Adapter implements DataAdapter<Integer> {

    @Override
    public Integer fromByte(byte[] value) {
        if (value.length != 1) {
            throw new RuntimeException("value length=" + value.length);
        }
        // Masking with 0xff makes byte -1 read as 255.
        return value[0] & 0xff;
    }

}
