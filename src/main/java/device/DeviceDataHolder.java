package device;

import com.melveren.jrttouchtest.TouchTestApplication;

import app.usb.UsbCommunicator;
import bitstream.BlockWriter;
import bitstream.CalibrateData;
import bitstream.DeviceInfo;

import java.nio.charset.StandardCharsets;

/**
 * What the app knows of the touch frame, and the reads that ask it through
 * UsbCommunicator.dataTransfer.
 *
 * Every frame is 64 bytes on the data interface: FE, the command, a sub-command, then values from
 * byte 3 or 5. A reply echoes FE and the command, byte 2 is its reply code, and its values start
 * at byte 5. 16-bit values are big-endian unless noted.
 *
 * command             reply  meaning
 * A0 00               80     boot state: 5 the state (communication works)
 * A1 01 01 + values   any    set calibration: D,E,F,E,F,G,D,G from byte 6
 * A1 02 01            any    keep the calibration
 * A1 03               83     read calibration: D 5-6, E 7-8, F 9-10, G 11-12, touch x 13-14, y 15-16
 * A1 04               any    reset the calibration to the device's defaults
 * A1 05               85     operate mode: 5
 * A2 09               any    initialise the signals
 * A3 type, 3-4 offset 83     signal samples of that type from offset: up to 59 bytes from 5
 * A4 00, 5 mode, 6 lock 80   set touch mode and lock
 * A4 02               82     touch mode: 5 mode, 6 lock
 * A4 16, 5 mode       96     set serial port mode
 * A4 17               97     serial port mode: 5
 * A5                  80     channel counts: X 6-7, Y 8-9, low byte first
 * A6 02               82     check: 4 result (0 pass, 1 fail), 5 axis (0 X), 6 direction (0 send),
 *                            7-8 and 9-10 first and last failing channel, from 0
 * A7 00, 5 rotation   80     set rotation 0-3
 * A7 01               81     rotation: 5
 * A7 05, 5 mirror     85     set mirror 0/1
 * A7 06               86     mirror: 5
 * A8, AA 55 1E at 10 any    restart into boot mode (byte 12 is 30 decimal)
 * A9 0n               8n     n 0-3: name, firmware, serial, model as ASCII from 5, zero-ended;
 *                            n 4: voltage 5-6 (mV), temperature 7 (signed, °C)
 */
public final class DeviceDataHolder {

    /** Indexed by language code: 0 simplified Chinese, 1 traditional Chinese, 2 English. */
    public static final String[] languageNames = {"简体中文", "繁體中文", "English"};

    /** Vendor ids of the touch frames in normal mode. */
    public static final int[] knownVendorIds = {0x3A19, 0x3A1A};

    public static final int SAMPLES_PER_FRAME = 59;

    /** The status of the last transfer the reads below made. */
    public static int lastResult;

    /**
     * Signal samples as the signal page stores them, one byte per channel, per axis and chart row
     * F, M, B. X: types 0, 2, 4 in xSignal, power on 0x0C, 0x0E, 0x10 in xPower. Y: types 1, 3, 5
     * in ySignal, power on 0x0D, 0x0F, 0x11 in yPower.
     */
    public static byte[] xSignalF, xSignalM, xSignalB, ySignalF, ySignalM, ySignalB;
    public static byte[] xPowerF, xPowerM, xPowerB, yPowerF, yPowerM, yPowerB;

    static {
        reset();
    }

    /**
     * The device restarts after a firmware update: forget what was read from it.
     */
    public static void reset() {
        lastResult = 0;
        xSignalF = new byte[500];
        xSignalM = new byte[500];
        xSignalB = new byte[500];
        ySignalF = new byte[500];
        ySignalM = new byte[500];
        ySignalB = new byte[500];
        xPowerF = new byte[500];
        xPowerM = new byte[500];
        xPowerB = new byte[500];
        yPowerF = new byte[500];
        yPowerM = new byte[500];
        yPowerB = new byte[500];
    }

    /** The calibration page calls this after a read answered with 200; no reader needs it kept. */
    public static void onCalibrateDataRead() {
    }

    public static byte[] frame(int command, int sub) {
        byte[] send = new byte[64];
        send[0] = (byte) 0xFE;
        send[1] = (byte) command;
        send[2] = (byte) sub;
        return send;
    }

    /**
     * Sends the frame; the reply when the transfer succeeds and the reply carries replyCode,
     * otherwise null.
     */
    public static byte[] query(byte[] send, int replyCode) {
        byte[] recv = new byte[64];
        lastResult = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(send, recv, 100);
        if (lastResult == 200 && recv[0] == (byte) 0xFE && recv[1] == send[1] && recv[2] == (byte) replyCode) {
            return recv;
        }
        return null;
    }

    public static int readByte(int command, int sub, int replyCode, int index) {
        byte[] recv = query(frame(command, sub), replyCode);
        return recv == null ? -99 : recv[index] & 0xFF;
    }

    public static int readShort(byte[] recv, int index) {
        return (short) (((recv[index] & 0xFF) << 8) + (recv[index + 1] & 0xFF));
    }

    /** -99 when the device does not answer. */
    public static int getBootState() {
        return readByte(0xA0, 0x00, 0x80, 5);
    }

    public static int getOperateMode() {
        return readByte(0xA1, 0x05, 0x85, 5);
    }

    public static int getRotateDirectionFromDevice() {
        return readByte(0xA7, 0x01, 0x81, 5);
    }

    public static int getReverseModeFromDevice() {
        return readByte(0xA7, 0x06, 0x86, 5);
    }

    public static int getTouchModeFromDevice() {
        return readByte(0xA4, 0x02, 0x82, 5);
    }

    public static int getTouchModeLockFromDevice() {
        return readByte(0xA4, 0x02, 0x82, 6);
    }

    public static int getSerialPortModeFromDevice() {
        return readByte(0xA4, 0x17, 0x97, 5);
    }

    public static CalibrateData getCalibrateData() {
        CalibrateData data = new CalibrateData();
        byte[] recv = query(frame(0xA1, 0x03), 0x83);
        if (recv == null) {
            data.nStatus = -99;
            return data;
        }
        data.nStatus = 200;
        data.a5cDataD = readShort(recv, 5);
        data.a5cDataE = readShort(recv, 7);
        data.a5cDataF = readShort(recv, 9);
        data.a5cDataG = readShort(recv, 11);
        data.x = readShort(recv, 13);
        data.y = readShort(recv, 15);
        return data;
    }

    /**
     * size samples of the signal type in buffer; status is 0xC8 when every frame was read,
     * otherwise the failed transfer's status (-99 for a reply of another form).
     */
    public static BlockWriter readSignal(int size, int type) {
        BlockWriter sample = new BlockWriter();
        int offset = 0;
        do {
            byte[] send = frame(0xA3, type);
            send[3] = (byte) (offset >> 8);
            send[4] = (byte) offset;
            byte[] recv = query(send, 0x83);
            if (recv == null) {
                sample.status = lastResult == 200 ? -99 : lastResult;
                return sample;
            }
            System.arraycopy(recv, 5, sample.buffer, offset, Math.min(SAMPLES_PER_FRAME, size - offset));
            offset += SAMPLES_PER_FRAME;
        } while (offset < size);
        sample.status = 0xC8;
        return sample;
    }

    /**
     * The device's information, or null when any part of it can't be read.
     */
    public static DeviceInfo getDeviceInfo() {
        String[] texts = new String[4];
        for (int i = 0; i < texts.length; i++) {
            byte[] recv = query(frame(0xA9, i), 0x80 + i);
            if (recv == null) {
                return null;
            }
            int end = 5;
            while (end < recv.length && recv[end] != 0) {
                end++;
            }
            texts[i] = new String(recv, 5, end - 5, StandardCharsets.US_ASCII);
        }
        byte[] power = query(frame(0xA9, 4), 0x84);
        byte[] counts = query(frame(0xA5, 0), 0x80);
        if (power == null || counts == null) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.deviceName = texts[0];
        info.firmware = texts[1];
        info.serial = texts[2];
        info.model = texts[3];
        info.voltage = readShort(power, 5) & 0xFFFF;
        info.temperature = power[7];
        info.xSize = ((counts[7] & 0xFF) << 8) + (counts[6] & 0xFF);
        info.ySize = ((counts[9] & 0xFF) << 8) + (counts[8] & 0xFF);
        return info;
    }
}
