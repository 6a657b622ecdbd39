package ai.dui.sdk.xiaolu.impl;

/**
 * A value that RequestData.Builder can send as its payload.
 */
public interface Payload {

    byte[] getByteData();
}
