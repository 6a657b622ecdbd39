package ai.dui.sdk.xiaolu.impl.adapter;

import ai.dui.sdk.xiaolu.ByteUtil;
import ai.dui.sdk.xiaolu.model.Throughput;

/**
 * An adapter for a 16-bit little-endian throughput index.
 */
public class ThroughputAdapter implements DataAdapter<Throughput> {

    @Override
    public Throughput fromByte(byte[] value) {
        // Decodes bytes 0-1 little-endian; the length is not checked here.
        int index = ByteUtil.byteTwoToIntLittle(value, 0);
        return new Throughput(index);
    }

}
