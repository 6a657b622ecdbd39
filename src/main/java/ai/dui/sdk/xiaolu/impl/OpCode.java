/*
 * Lists the 16-bit command codes shared with the card. RequestData writes a code low byte first,
 * so GET_AUDIO_LIST (0x121) is sent as 0x21 then 0x01. CallbackHandler keys pending requests by
 * code, so each code has at most one request in flight.
 */
package ai.dui.sdk.xiaolu.impl;

class OpCode {

    public static final int GET_DEVICE_TYPE = 0x101;
    public static final int GET_DEVICE_ID = 0x102;
    public static final int GET_BATTERY_LEVEL = 0x103;
    public static final int GET_CHARGING_INFO = 0x104;
    public static final int GET_FIRMWARE_VERSION = 0x105;
    public static final int GET_ALGORITHM_MODEL = 0x106;
    /**
     * Declaration order does not follow the values: GET_PRODUCT_INFO (0x107) precedes
     * GET_BIND_INFO (0x108) by value, and SET_CARD_TIME (0x10F) falls between the query codes and
     * SET_BIND_USER; only the values go on the wire.
     */
    public static final int GET_BIND_INFO = 0x108;
    public static final int GET_PRODUCT_INFO = 0x107;
    public static final int GET_CARD_TIME = 0x109;
    public static final int GET_STORAGE_ALL_SIZE = 0x10A;
    public static final int GET_STORAGE_USED_SIZE = 0x10B;
    public static final int GET_STORAGE_REMAIN_SIZE = 0x10C;
    public static final int GET_OTA_STATUS = 0x10D;
    public static final int GET_PROTOCOL_VERSION = 0x10E;

    public static final int SET_BIND_USER = 0x110;
    public static final int SET_UNBIND_USER = 0x111;
    public static final int SET_CARD_TIME = 0x10F;

    public static final int SET_START_RECORD = 0x112;
    public static final int SET_STOP_RECORD = 0x113;

    public static final int SET_RECORD_LED = 0x114;
    public static final int SET_RECORD_MODE = 0x118;
    public static final int SET_RECORD_AUTO = 0x117;

    public static final int SET_AUDIO_ENCRYPT = 0x119;
    public static final int SET_RECORD_ORIGIN = 0x11A;
    public static final int SET_RESTORE_FACTORY = 0x11B;
    public static final int SET_U_MODE = 0x11C;

    public static final int SET_EMMC = 0x11E;
    public static final int SET_OTA = 0x11F;
    public static final int SET_OTA_START = 0x120;
    /**
     * FileControllerImpl uses GET_AUDIO_LIST, GET_AUDIO_DIR and SET_DELETE_AUDIO for listing and
     * deleting.
     */
    public static final int GET_AUDIO_LIST = 0x121;
    public static final int GET_AUDIO_DIR = 0x122;
    public static final int SET_DELETE_AUDIO = 0x123;
    public static final int GET_AUDIO_ENCRYPT = 0x131;
    /**
     * FileControllerImpl sends this code to start a download and keeps listening on it as a
     * stream, so every frame of the file arrives under 0x124.
     */
    public static final int SET_AUDIO_SYNC_START = 0x124;
    public static final int SET_AUDIO_SYNC_CANCEL = 0x125;

    public static final int GET_RECORD_STATUS = 0x12B;
    public static final int GET_RECORD_LED = 0x12E;
    public static final int GET_RECORD_AUTO = 0x12F;
    public static final int GET_RECORD_MODE = 0x130;
    public static final int GET_RECORD_ORIGIN = 0x132;
    public static final int GET_U_MODE = 0x133;

    public static final int GET_AUDIO_TYPE = 0x134;
    public static final int SET_VERIFY_CARD = 0x150;
    public static final int GET_BLE_ADDRESS = 0x12C;

    public static final int SET_THROUGHPUT = 0x1E0;
    public static final int SET_LED_FLASH = 0x140;
}
