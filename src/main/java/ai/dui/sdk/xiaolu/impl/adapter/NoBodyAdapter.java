/*
 * Ignores the payload and returns a new NoBody on every call.
 */
package ai.dui.sdk.xiaolu.impl.adapter;

import ai.dui.sdk.xiaolu.model.NoBody;

public class NoBodyAdapter implements DataAdapter<NoBody> {

    @Override
    public NoBody fromByte(byte[] value) {
        return new NoBody();
    }
}
