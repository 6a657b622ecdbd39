/*
 * Checks the byte layout of card frames. A request body is a two-byte little-endian op code, two
 * more header bytes, a one-byte payload length and the payload. On the wire that body sits between
 * a five-byte head and a two-byte tail. Chunks without the tail are parts of a longer response
 * that feedValue joins. The file also covers the charging and integer adapters that decode reply
 * data.
 */
package ai.dui.sdk.xiaolu.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.dui.sdk.xiaolu.ByteUtil;
import ai.dui.sdk.xiaolu.impl.adapter.ChargingInfoAdapter;
import ai.dui.sdk.xiaolu.impl.adapter.IntegerAdapter;
import ai.dui.sdk.xiaolu.model.ChargingInformation;

import org.junit.Test;

public class ProtocolTest {

    private static final byte[] HEAD = {0x41, 0x49, 0x43, 0x44, 0x5F};

    /**
     * Builds one transport chunk: the head, the given bytes, then the tail only when tail is true,
     * which marks the last chunk.
     */
    private static byte[] chunk(boolean tail, int... bytes) {
        byte[] value = new byte[HEAD.length + bytes.length + (tail ? 2 : 0)];
        System.arraycopy(HEAD, 0, value, 0, HEAD.length);
        for (int i = 0; i < bytes.length; i++) {
            value[HEAD.length + i] = (byte) bytes[i];
        }
        if (tail) {
            value[value.length - 2] = 0x0D;
            value[value.length - 1] = 0x0A;
        }
        return value;
    }

    @Test
    public void requestFrameLayout() {
        RequestData data = new RequestData.Builder<>().cmd(0x122).needAck(false).payload(new byte[]{3, 10}).build();
        // cmd 0x122 is written low byte first as 0x22, 0x01. The byte before the payload is its
        // length, 2.
        assertArrayEquals(new byte[]{0x22, 0x01, 0x01, 0x00, 0x02, 3, 10}, data.getByteData());
        byte[] mtu = new TransportFrame(data).getMtuPackage();
        // 14 = 5 head + 7 body + 2 tail.
        assertEquals(14, mtu.length);
        assertArrayEquals(chunk(true, 0x22, 0x01, 0x01, 0x00, 0x02, 3, 10), mtu);
        // A 174-byte payload is refused with UnsupportedOperationException rather than split.
        assertThrows(UnsupportedOperationException.class,
                () -> new TransportFrame(new RequestData.Builder<>().cmd(1).payload(new byte[174]).build()).getMtuPackage());
    }

    @Test
    public void splitResponseReassembles() {
        // The first two chunks carry 0xFF in the length byte and no tail, so the frame stays open
        // until the tailed chunk arrives.
        TransportFrame frame = TransportFrame.fromValue(chunk(false, 0x21, 0x01, 0, 0, 0xFF, 'a', 'b'));
        assertFalse(frame.isDone());
        TransportFrame.feedValue(frame, chunk(false, 0x21, 0x01, 0, 0, 0xFF, 'c'));
        TransportFrame.feedValue(frame, chunk(true, 0x21, 0x01, 0, 0, 0xFF, 'd', 'e'));
        assertTrue(frame.isDone());
        // the length byte now holds the merged data length
        assertArrayEquals(new byte[]{0x21, 0x01, 0, 0, 5, 'a', 'b', 'c', 'd', 'e'}, frame.getPayload());
        ResponseData response = ResponseData.fromValue(frame.getPayload());
        // The op code is read back low byte first: 0x21, 0x01 gives 0x121, and the next byte gives
        // error code 0.
        assertEquals(0x121, response.getOpCode());
        assertEquals(0, response.getErrorCode());
        assertArrayEquals(new byte[]{'a', 'b', 'c', 'd', 'e'}, response.getData());
        // Feeding a frame that is already done throws.
        assertThrows(RuntimeException.class, () -> TransportFrame.feedValue(frame, chunk(true, 1, 1, 0, 0, 0)));
    }

    @Test
    public void chunkWithoutHeadIsDropped() {
        TransportFrame frame = TransportFrame.fromValue(chunk(false, 0x21, 0x01, 0, 0, 0xFF, 'a'));
        byte[] noHead = {0x21, 0x01, 0, 0, 1, 'b', 0x0D, 0x0A};
        // A chunk that does not start with the head throws, both when fed and when it starts a
        // frame, and the open frame stays unfinished.
        assertThrows(RuntimeException.class, () -> TransportFrame.feedValue(frame, noHead));
        assertThrows(RuntimeException.class, () -> TransportFrame.fromValue(noHead));
        assertFalse(frame.isDone());
    }

    @Test
    public void chargingInformationSignsAndErrorValue() {
        ChargingInfoAdapter adapter = new ChargingInfoAdapter();
        // The second byte set makes the current negative: 0x2C, 0x01 read low byte first is 300,
        // so -300. Temperature 253 reads in tenths as 25.3.
        ChargingInformation info = adapter.fromByte(new byte[]{1, 1, 0x2C, 0x01, 0, (byte) 0xFD, 0});
        assertTrue(info.isCharging());
        assertEquals(-300, info.getCurrent());
        assertEquals(25.3, info.getTemperature(), 1e-9);
        // With the fifth byte set, 100 yields Double.MIN_VALUE as the error value. In the last
        // case 99 reads as -9.9.
        info = adapter.fromByte(new byte[]{0, 0, 50, 0, 1, 100, 0});
        assertFalse(info.isCharging());
        assertEquals(50, info.getCurrent());
        assertEquals(Double.MIN_VALUE, info.getTemperature(), 0);
        assertEquals(-9.9, adapter.fromByte(new byte[]{0, 0, 0, 0, 1, 99, 0}).getTemperature(), 1e-9);
        // Fewer than seven bytes throws.
        assertThrows(RuntimeException.class, () -> adapter.fromByte(new byte[6]));
    }

    @Test
    public void cardTimestampBytesReadBack() {
        RequestData data = new RequestData.Builder<>().cmd(271).payload(ByteUtil.intToBytesLittle(1765900800)).build();
        byte[] frame = data.getByteData();
        byte[] payload = java.util.Arrays.copyOfRange(frame, 5, frame.length);
        // The length byte at index 4 shows the int took 4 bytes.
        assertEquals(4, frame[4]);
        assertEquals(1765900800, (int) new IntegerAdapter().fromByte(payload));
        // IntegerAdapter reads the little-endian bytes back as signed, so -2 round-trips.
        assertEquals(-2, (int) new IntegerAdapter().fromByte(ByteUtil.intToBytesLittle(-2)));
    }
}
