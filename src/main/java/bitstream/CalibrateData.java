package bitstream;

/**
 * Calibration values D, E, F and G and the touch point (x, y, 0 to 4095) as read from the device;
 * nStatus is 200 when the read succeeded.
 */
public final class CalibrateData {
    public int nStatus;
    public int a5cDataD;
    public int a5cDataE;
    public int a5cDataF;
    public int a5cDataG;
    public int x;
    public int y;
}
