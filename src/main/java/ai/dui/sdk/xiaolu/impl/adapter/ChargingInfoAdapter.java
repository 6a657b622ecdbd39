/*
 * Decodes a fixed seven-byte charging payload into a ChargingInformation holding a charging flag,
 * a signed current and a signed temperature in tenths.
 */
package ai.dui.sdk.xiaolu.impl.adapter;

import ai.dui.sdk.xiaolu.ByteUtil;
import ai.dui.sdk.xiaolu.model.ChargingInformation;

public class ChargingInfoAdapter implements DataAdapter<ChargingInformation> {

    private static final int VALUE_LENGTH = 7;

    private static final int TEMPERATURE_ERROR_VALUE = 100;

    @Override
    public ChargingInformation fromByte(byte[] value) {
        if (value.length != VALUE_LENGTH) {
            throw new RuntimeException("charging information adapter illegal, length=" + value.length);
        }

        // Java bytes are signed, so a flag byte counts as set only for 1 to 127, and 0x80 and
        // above read as false.
        boolean charging = value[0] > 0;
        boolean cSign = value[1] > 0;
        int cValue = ByteUtil.byteTwoToIntLittle(value, 2);
        if (cSign) {
            cValue = -cValue;
        }

        boolean tSign = value[4] > 0;
        int tValue = ByteUtil.byteTwoToIntLittle(value, 5);
        double temperature;
        // A set sign byte with magnitude 100 gives Double.MIN_VALUE, not -10.0; otherwise
        // magnitude 253 with sign clear gives 25.3.
        if (tSign && tValue == TEMPERATURE_ERROR_VALUE) {
            temperature = Double.MIN_VALUE;
        } else {
            if (tSign) {
                tValue = -tValue;
            }
            temperature = tValue * 0.1;
        }

        return new ChargingInformation(charging, cValue, temperature);
    }

}
