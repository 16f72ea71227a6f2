package bitstream;

/**
 * What the device reports about itself when it connects; voltage in mV, temperature in °C.
 */
public final class DeviceInfo {
    public String deviceName;
    public String firmware;
    public String serial;
    public String model;
    public int xSize;
    public int ySize;
    public int voltage;
    public int temperature;
}
