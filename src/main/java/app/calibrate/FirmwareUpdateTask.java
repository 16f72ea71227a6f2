package app.calibrate;

import android.util.Log;

import com.melveren.jrttouchtest.TouchTestApplication;

import app.usb.UsbCommunicator;
import device.DeviceDataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Started after the restart command: waits for the touch frame to come back in boot mode, then
 * writes the chosen file to it.
 *
 * The boot protocol, 64-byte frames on the boot interface through bootTransfer. A reply echoes FE
 * and the command; byte 2 is 80 when the device accepts the frame, 81 when it refuses it.
 * B1 00, length at 3-6: start an image of that many bytes (refused when empty or too large).
 * B2 00, offset at 3-6, count (1 to 56) at 7, data from 8: the next bytes of the image, in order.
 * B3 00, checksum at 3-6: end; the checksum is the sum of the image's bytes, unsigned, modulo
 * 2^32. The device accepts it only when every byte arrived and its own sum matches, and then
 * restarts in normal mode with the new firmware.
 * Values are big-endian.
 */
public final class FirmwareUpdateTask implements Runnable {

    public static final int DATA_BYTES = 56;

    public final FirmwareUpdateFragment fragment;

    public FirmwareUpdateTask(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            update();
        } catch (InterruptedException e) {
            // Stopped: the page has cleared its log and progress already.
            Log.d(FirmwareUpdateFragment.TAG, "update stopped");
        } catch (IOException e) {
            FirmwareUpdateFragment.sendLogMessage(fragment, "reading the file failed: " + e.getMessage(), true);
        } finally {
            if (fragment.updateThread == Thread.currentThread()) {
                fragment.updateThread = null;
            }
        }
    }

    public void update() throws InterruptedException, IOException {
        UsbCommunicator communicator = UsbCommunicator.getInstance(TouchTestApplication.appContext);
        FirmwareUpdateFragment.sendLogMessage(fragment, "waiting for the touch frame in boot mode ...", false);
        int tries = 0;
        while (!communicator.openBootDevice()) {
            if (++tries > 100) {
                FirmwareUpdateFragment.sendLogMessage(fragment, "the touch frame did not come back in boot mode", true);
                return;
            }
            Thread.sleep(100);
        }
        FirmwareUpdateFragment.sendLogMessage(fragment, "boot version: " + communicator.m_strBootVersion
                + ", product: " + communicator.m_strProName, false);

        File file = new File(fragment.selectedFile.second);
        if (file.length() > fragment.readBuffer.length) {
            FirmwareUpdateFragment.sendLogMessage(fragment, file.getName() + " is larger than "
                    + fragment.readBuffer.length + " bytes", true);
            return;
        }
        fragment.totalCount = (int) file.length();
        fragment.readCount = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            int n;
            while (fragment.readCount < fragment.totalCount
                    && (n = in.read(fragment.readBuffer, fragment.readCount, fragment.totalCount - fragment.readCount)) > 0) {
                fragment.readCount += n;
            }
        }
        long checksum = 0;
        for (int i = 0; i < fragment.readCount; i++) {
            checksum += fragment.readBuffer[i] & 0xFF;
        }
        FirmwareUpdateFragment.sendLogMessage(fragment, "read " + file.getName() + ": " + fragment.readCount + " bytes", false);

        if (!transfer(communicator, frame(0xB1, fragment.readCount))) {
            FirmwareUpdateFragment.sendLogMessage(fragment, "the touch frame refused the image", true);
            return;
        }
        fragment.writeCount = 0;
        fragment.pendingCount = fragment.readCount;
        while (fragment.pendingCount > 0) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int count = Math.min(DATA_BYTES, fragment.pendingCount);
            byte[] send = frame(0xB2, fragment.writeCount);
            send[7] = (byte) count;
            System.arraycopy(fragment.readBuffer, fragment.writeCount, send, 8, count);
            if (!transfer(communicator, send)) {
                FirmwareUpdateFragment.sendLogMessage(fragment, "writing at byte " + fragment.writeCount + " failed", true);
                return;
            }
            fragment.writeCount += count;
            fragment.pendingCount -= count;
            // 100 % only once the device has accepted the whole image.
            fragment.progressPercent = fragment.writeCount * 99f / fragment.readCount;
            fragment.logHandler.sendEmptyMessage(3);
        }

        // The device now checks and writes the image: stop must not be used.
        fragment.logHandler.sendEmptyMessage(4);
        if (!transfer(communicator, frame(0xB3, (int) checksum))) {
            FirmwareUpdateFragment.sendLogMessage(fragment, "the touch frame refused the checksum", true);
            return;
        }
        FirmwareUpdateFragment.sendLogMessage(fragment, "update succeeded, the touch frame restarts", false);
        fragment.progressPercent = 100;
        fragment.logHandler.sendEmptyMessage(3);
        fragment.logHandler.sendEmptyMessage(5);
    }

    public static byte[] frame(int command, int value) {
        byte[] send = DeviceDataHolder.frame(command, 0);
        send[3] = (byte) (value >> 24);
        send[4] = (byte) (value >> 16);
        send[5] = (byte) (value >> 8);
        send[6] = (byte) value;
        return send;
    }

    public static boolean transfer(UsbCommunicator communicator, byte[] send) {
        byte[] recv = new byte[64];
        return communicator.bootTransfer(send, recv, 100) == 200
                && recv[0] == (byte) 0xFE && recv[1] == send[1] && recv[2] == (byte) 0x80;
    }
}
