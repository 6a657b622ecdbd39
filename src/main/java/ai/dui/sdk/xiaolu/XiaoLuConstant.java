/*
 * Holds public int codes for the card's recording state, audio formats and recording modes; the
 * format codes run from 0 to 4 and the mode codes from 1 to 3.
 */
package ai.dui.sdk.xiaolu;

public class XiaoLuConstant {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;

    public static final int AUDIO_FORMAT_OGG = 0;
    public static final int AUDIO_FORMAT_WAV = 1;
    public static final int AUDIO_FORMAT_RESERVE = 2;
    public static final int AUDIO_FORMAT_MP3 = 3;
    public static final int AUDIO_FORMAT_M4A = 4;

    public static final int RECORD_MODE_DUAL = 1;
    public static final int RECORD_MODE_MASTER = 2;
    public static final int RECORD_MODE_NEAR = 3;
}
