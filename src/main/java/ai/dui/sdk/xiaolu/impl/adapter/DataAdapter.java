package ai.dui.sdk.xiaolu.impl.adapter;

/**
 * Decodes the data of a response into the callback's value.
 */
public interface DataAdapter<T> {

    T fromByte(byte[] value);
}
