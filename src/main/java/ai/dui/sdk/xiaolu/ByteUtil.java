package ai.dui.sdk.xiaolu;

/**
 * Little-endian conversions between ints and the card's bytes.
 */
public class ByteUtil {

    private ByteUtil() {
    }

    /**
     * One hex octet of an address, "A5" gives 0xA5.
     */
    public static int stringToHex(String octet) {
        return Integer.parseInt(octet, 16);
    }

    public static int byteTwoToIntLittle(byte[] value, int offset) {
        return (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8;
    }

    public static int byteFourToIntLittle(byte[] value, int offset) {
        return byteTwoToIntLittle(value, offset) | byteTwoToIntLittle(value, offset + 2) << 16;
    }

    public static byte[] intToBytesLittle(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
