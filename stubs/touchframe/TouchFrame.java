/*
 * Simulates the touch frame's USB side on Robolectric. plug() builds a normal or boot-mode
 * UsbDevice, registers it with the shadow UsbManager and sends the attach broadcast. unplug()
 * removes it, drops any pending reply and sends the detach broadcast. An OUT transfer turns a
 * 64-byte request into one pending reply, via answer() in normal mode or boot() in boot mode, and
 * the next IN read returns that reply once and clears it. Finger coordinates set by touch() zero
 * the levels of nearby channels, which feeds the level dumps, the beam check and the calibration
 * point. restart() and a successful boot end are posted to the main looper, so the device only
 * comes back when that looper's clock passes RESTART_MS.
 */
package touchframe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the USB infrared touch frame, which is a device and is not rebuilt here. It answers
 * the frames that the app sends (the table in device.DeviceDataHolder, and the boot protocol in
 * app.calibrate.FirmwareUpdateTask) from its own state, and is attached to Robolectric's
 * UsbManager with the broadcasts Android sends. ShadowTouchFrameConnection hands it the bulk
 * transfers. A finger on the screen (touch) blocks the beams it covers.
 */
public final class TouchFrame {

    public static volatile TouchFrame current;

    public static final int VENDOR_ID = 0x3A19;
    public static final int PRODUCT_ID = 0x0001;
    public static final int BOOT_VENDOR_ID = 4353;
    public static final int BOOT_PRODUCT_ID = 65535;
    /** The default calibration values D, E, F, G. */
    public static final int[] DEFAULT_CALIBRATION = {100, 120, 140, 160};
    /** Time the frame takes to come back after a restart, on the main looper's clock. */
    public static final long RESTART_MS = 500;

    public final Context context;
    public final Handler main = new Handler(Looper.getMainLooper());
    public final int xCount = 80;
    public final int yCount = 48;
    /** Signal level per type (0-5, 0x0C-0x11) and channel; even types are X, odd types Y. */
    public final int[][] levels = new int[0x12][];
    public int rotation;
    public int mirror;
    public int touchMode = 3;
    public int touchModeLock;
    public int serialMode;
    public int operateMode;
    public int[] calibration = DEFAULT_CALIBRATION.clone();
    public String firmware = "V1.00";
    public int voltage = 5000;
    public int temperature = 30;
    public boolean bootMode;
    public boolean plugged;
    public UsbDevice device;
    public float fingerX = -1;
    public float fingerY = -1;
    public float width = 1;
    public float height = 1;
    public byte[] reply;
    public byte[] image;
    public int received;

    public TouchFrame(Context context) {
        this.context = context;
        for (int type = 0; type < levels.length; type++) {
            levels[type] = new int[type % 2 == 0 ? xCount : yCount];
            for (int channel = 0; channel < levels[type].length; channel++) {
                levels[type][channel] = (type < 6 ? 150 : 60) + (channel * 7 + type * 11) % 60;
            }
        }
        current = this;
    }

    public synchronized void plug() {
        device = bootMode ? buildDevice(BOOT_VENDOR_ID, BOOT_PRODUCT_ID, false) : buildDevice(VENDOR_ID, PRODUCT_ID, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        plugged = true;
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public synchronized void unplug() {
        if (!plugged) {
            return;
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        plugged = false;
        reply = null;
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** A finger at window coordinates (x, y) on a window of width by height. */
    public synchronized void touch(float x, float y, float width, float height) {
        fingerX = x;
        fingerY = y;
        this.width = width;
        this.height = height;
    }

    public synchronized void release() {
        fingerX = -1;
        fingerY = -1;
    }

    /** Leaves, and comes back in the other mode after RESTART_MS. */
    public void restart(boolean toBootMode) {
        main.post(() -> {
            unplug();
            bootMode = toBootMode;
            main.postDelayed(this::plug, RESTART_MS);
        });
    }

    public void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }

    /**
     * Normal mode: interface 0 and the data interface 1 with bulk OUT 0x02 and IN 0x82. Boot mode:
     * interface 0 with bulk OUT 0x01 and IN 0x81.
     */
    public UsbDevice buildDevice(int vendorId, int productId, boolean normal) {
        UsbInterface data = new UsbInterface(normal ? 1 : 0, 0, "data", 0xFF, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(normal ? 0x02 : 0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(normal ? 0x82 : 0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(normal
                ? new UsbInterface[] {new UsbInterface(0, 0, "hid", 3, 0, 0), data}
                : new UsbInterface[] {data});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (normal ? 2 : 3), vendorId, productId, 0, 0, 0,
                "Stand-in", normal ? "IR Touch Frame" : "IR Touch Boot", normal ? "1.00" : "1.05",
                new UsbConfiguration[] {configuration}, "SN-0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** A bulk transfer on one of the frame's endpoints: the length moved, or -1. */
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length) {
        boolean bootEndpoint = endpoint.getEndpointNumber() == 1;
        if (!plugged || bootEndpoint != bootMode) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] request = new byte[64];
            System.arraycopy(buffer, 0, request, 0, Math.min(length, 64));
            reply = bootMode ? boot(request) : answer(request);
            return length;
        }
        if (reply == null) {
            return -1;
        }
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, count);
        reply = null;
        return count;
    }

    public byte[] reply(byte[] request, int code) {
        byte[] out = new byte[64];
        out[0] = (byte) 0xFE;
        out[1] = request[1];
        out[2] = (byte) code;
        return out;
    }

    public static int be16(byte[] b, int i) {
        return (short) (((b[i] & 0xFF) << 8) + (b[i + 1] & 0xFF));
    }

    public static int be32(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) + ((b[i + 1] & 0xFF) << 16) + ((b[i + 2] & 0xFF) << 8) + (b[i + 3] & 0xFF);
    }

    public static void put16(byte[] b, int i, int value) {
        b[i] = (byte) (value >> 8);
        b[i + 1] = (byte) value;
    }

    /** The channel under the finger on an axis of count channels, or -1 with no finger. */
    public int fingerChannel(boolean xAxis, int count) {
        if (fingerX < 0) {
            return -1;
        }
        return (int) ((xAxis ? fingerX / width : fingerY / height) * count);
    }

    /** The level of a channel; the beams within two channels of the finger are blocked. */
    public int level(int type, int channel) {
        boolean xAxis = type % 2 == 0;
        int finger = fingerChannel(xAxis, xAxis ? xCount : yCount);
        return finger >= 0 && Math.abs(channel - finger) <= 2 ? 0 : levels[type][channel];
    }

    public byte[] answer(byte[] request) {
        int command = request[1] & 0xFF;
        int sub = request[2] & 0xFF;
        byte[] out;
        switch (command << 8 | (command == 0xA3 || command == 0xA5 || command == 0xA8 ? 0 : sub)) {
            case 0xA000:
                out = reply(request, 0x80);
                out[5] = 1;
                return out;
            case 0xA101:
                calibration = new int[] {be16(request, 6), be16(request, 8), be16(request, 10), be16(request, 16)};
                return reply(request, 0x81);
            case 0xA102:
                return reply(request, 0x82);
            case 0xA103:
                out = reply(request, 0x83);
                for (int i = 0; i < 4; i++) {
                    put16(out, 5 + 2 * i, calibration[i]);
                }
                put16(out, 13, fingerX < 0 ? 0 : Math.min(4095, (int) (fingerX * 4096 / width)));
                put16(out, 15, fingerY < 0 ? 0 : Math.min(4095, (int) (fingerY * 4096 / height)));
                return out;
            case 0xA104:
                calibration = DEFAULT_CALIBRATION.clone();
                return reply(request, 0x84);
            case 0xA105:
                out = reply(request, 0x85);
                out[5] = (byte) operateMode;
                return out;
            case 0xA209:
                return reply(request, 0x80);
            case 0xA300:
                out = reply(request, 0x83);
                int offset = (request[3] & 0xFF) << 8 | (request[4] & 0xFF);
                for (int i = 0; i < 59 && sub < levels.length && offset + i < levels[sub].length; i++) {
                    out[5 + i] = (byte) level(sub, offset + i);
                }
                return out;
            case 0xA400:
                touchMode = request[5];
                touchModeLock = request[6];
                return reply(request, 0x80);
            case 0xA402:
                out = reply(request, 0x82);
                out[5] = (byte) touchMode;
                out[6] = (byte) touchModeLock;
                return out;
            case 0xA416:
                serialMode = request[5];
                return reply(request, 0x96);
            case 0xA417:
                out = reply(request, 0x97);
                out[5] = (byte) serialMode;
                return out;
            case 0xA500:
                out = reply(request, 0x80);
                out[6] = (byte) xCount;
                out[7] = (byte) (xCount >> 8);
                out[8] = (byte) yCount;
                out[9] = (byte) (yCount >> 8);
                return out;
            case 0xA602:
                return check(request);
            case 0xA700:
                rotation = request[5];
                return reply(request, 0x80);
            case 0xA701:
                out = reply(request, 0x81);
                out[5] = (byte) rotation;
                return out;
            case 0xA705:
                mirror = request[5];
                return reply(request, 0x85);
            case 0xA706:
                out = reply(request, 0x86);
                out[5] = (byte) mirror;
                return out;
            case 0xA800:
                if ((request[10] & 0xFF) != 0xAA || (request[11] & 0xFF) != 0x55 || request[12] != 30) {
                    return null;
                }
                restart(true);
                return reply(request, 0x80);
            case 0xA900:
            case 0xA901:
            case 0xA902:
            case 0xA903:
                out = reply(request, 0x80 + sub);
                String[] texts = {"IR Touch Frame", firmware, "SN-0001", "IRF-65"};
                byte[] text = texts[sub].getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, out, 5, text.length);
                return out;
            case 0xA904:
                out = reply(request, 0x84);
                put16(out, 5, voltage);
                out[7] = (byte) temperature;
                return out;
            default:
                return null;
        }
    }

    /** Fails on the first axis whose beams the finger blocks: its first and last blocked channel. */
    public byte[] check(byte[] request) {
        byte[] out = reply(request, 0x82);
        for (int axis = 0; axis < 2; axis++) {
            int first = -1;
            int last = -1;
            for (int channel = 0; channel < levels[axis].length; channel++) {
                if (level(axis, channel) == 0) {
                    first = first < 0 ? channel : first;
                    last = channel;
                }
            }
            if (first >= 0) {
                out[4] = 1;
                out[5] = (byte) axis;
                out[6] = 0;
                put16(out, 7, first);
                put16(out, 9, last);
                return out;
            }
        }
        return out;
    }

    /** The boot protocol: start, data in order, end with the checksum. */
    public byte[] boot(byte[] request) {
        switch (request[1] & 0xFF) {
            case 0xB1: {
                int length = be32(request, 3);
                if (length <= 0 || length > 512 * 1024) {
                    return reply(request, 0x81);
                }
                image = new byte[length];
                received = 0;
                return reply(request, 0x80);
            }
            case 0xB2: {
                int count = request[7] & 0xFF;
                if (image == null || be32(request, 3) != received || count < 1 || count > 56 || received + count > image.length) {
                    return reply(request, 0x81);
                }
                System.arraycopy(request, 8, image, received, count);
                received += count;
                return reply(request, 0x80);
            }
            case 0xB3: {
                long sum = 0;
                for (int i = 0; image != null && i < received; i++) {
                    sum += image[i] & 0xFF;
                }
                if (image == null || received != image.length || (int) sum != be32(request, 3)) {
                    return reply(request, 0x81);
                }
                firmware = String.format("FW-%08X", (int) sum);
                image = null;
                restart(false);
                return reply(request, 0x80);
            }
            default:
                return null;
        }
    }
}
