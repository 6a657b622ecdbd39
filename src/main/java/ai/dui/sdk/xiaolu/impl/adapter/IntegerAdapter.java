/*
 * Converts the payload to an Integer by reading four bytes from offset 0 with ByteUtil.
 */
package ai.dui.sdk.xiaolu.impl.adapter;

import ai.dui.sdk.xiaolu.ByteUtil;

/**
 * An adapter for Integer.
 */
public class IntegerAdapter implements DataAdapter<Integer> {

    @Override
    public Integer fromByte(byte[] value) {
        return ByteUtil.byteFourToIntLittle(value, 0);
    }

}
