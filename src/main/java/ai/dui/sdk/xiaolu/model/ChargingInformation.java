/*
 * Immutable charge reading: whether the card is charging, its current and its temperature, all set
 * once by the constructor and read back through getters.
 */
package ai.dui.sdk.xiaolu.model;

/**
 * Charging state, current (negative while discharging) and temperature in degrees.
 */
public class ChargingInformation {

    private final boolean charging;
    private final int current;
    private final double temperature;

    public ChargingInformation(boolean charging, int current, double temperature) {
        this.charging = charging;
        this.current = current;
        this.temperature = temperature;
    }

    public boolean isCharging() {
        return charging;
    }

    public int getCurrent() {
        return current;
    }

    public double getTemperature() {
        return temperature;
    }
}
