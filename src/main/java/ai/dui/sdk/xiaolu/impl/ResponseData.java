package ai.dui.sdk.xiaolu.impl;

import ai.dui.sdk.xiaolu.ByteUtil;

import java.util.Arrays;

/**
 * One response: the 5-byte header that RequestData writes (op code low, op code high, flag, error
 * code, data length), then the data.
 */
class ResponseData {

    private static final int OP_HEAD_LENGTH = 5;

    private final int opCode;
    private final int errorCode;
    private final byte[] data;

    private ResponseData(int opCode, int errorCode, byte[] data) {
        this.opCode = opCode;
        this.errorCode = errorCode;
        this.data = data;
    }

    static ResponseData fromValue(byte[] value) {
        if (value.length < OP_HEAD_LENGTH) {
            throw new IllegalArgumentException("response too short: " + value.length);
        }
        int opCode = ByteUtil.byteTwoToIntLittle(value, 0);
        // The length byte holds only the low 8 bits of a long response, so the data is all that
        // follows the header.
        return new ResponseData(opCode, value[3] & 0xff, Arrays.copyOfRange(value, OP_HEAD_LENGTH, value.length));
    }

    int getOpCode() {
        return opCode;
    }

    int getErrorCode() {
        return errorCode;
    }

    byte[] getData() {
        return data;
    }
}
