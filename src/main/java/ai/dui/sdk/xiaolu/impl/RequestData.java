/*
 * Builds one command frame: a five-byte header holding the op code low byte first, the flag byte,
 * a zero byte and the payload length, followed by a private copy of the payload.
 */
package ai.dui.sdk.xiaolu.impl;

import java.util.Arrays;

public class RequestData {

    private final int opCode;
    private final byte flag;
    private final int dataLength;
    private byte[] data;

    private static final int OP_HEAD_LENGTH = 5;

    private RequestData(int opCode, byte flag, byte[] data) {
        this.opCode = opCode;
        this.flag = flag;
        // A null or empty payload gives length 0 and leaves data null; getByteData then writes
        // only the header.
        this.dataLength = data == null ? 0 : data.length;
        if (dataLength > 0) {
            this.data = Arrays.copyOf(data, dataLength);
        }
    }

    public int getOpCode() {
        return opCode;
    }

    public int getLength() {
        return dataLength + OP_HEAD_LENGTH;
    }

    public byte[] getByteData() {
        byte[] serializeData = new byte[OP_HEAD_LENGTH + dataLength];
        serializeData[0] = (byte) (opCode & 0xFF);
        serializeData[1] = (byte) ((opCode >> 8) & 0xFF);
        serializeData[2] = flag;
        // The cast keeps the low eight bits of the length: a 20-byte payload is labelled 0x14.
        serializeData[4] = (byte) dataLength;
        if (dataLength > 0) {
            System.arraycopy(data, 0, serializeData, OP_HEAD_LENGTH, dataLength);
        }
        return serializeData;
    }

    public static class Builder<T> {

        private int opCode;
        private byte flag;
        private byte[] payload;

        public Builder cmd(int opCode) {
            this.opCode = opCode;
            return this;
        }

        /**
         * Bit 0 of the flag is cleared to ask for an ack and set to skip one; the flag starts at
         * 0, so a request asks for an ack unless needAck(false) is called.
         */
        public Builder needAck(boolean need) {
            if (need) {
                flag &= 0xFE;
            } else {
                flag |= 0x01;
            }
            return this;
        }

        public Builder payload(Payload data) {
            payload = data.getByteData();
            return this;
        }

        public Builder payload(byte[] data) {
            payload = data;
            return this;
        }

        public RequestData build() {
            return new RequestData(opCode, flag, payload);
        }
    }
}
