/*
 * Checks the device data reads of DeviceDataHolder against the simulated frame. A value set by a
 * raw 0xA7 frame is read back, and a signal read copies one row of the frame's levels. After a
 * failed transfer and an unplug, each read returns its error value: -99, a status other than 0xC8,
 * or null.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import app.usb.UsbCommunicator;
import bitstream.BlockWriter;
import bitstream.CalibrateData;
import device.DeviceDataHolder;

public class DeviceDataHolderTest extends AppTestBase {

    @Test
    public void aValueSetIsReadBack() {
        start(true);
        byte[] send = DeviceDataHolder.frame(0xA7, 0x00);
        // Byte 5 carries the value being set, which the read below expects back as the rotation
        // direction.
        send[5] = 3;
        // 200 is 0xC8, the success status that readSignal's status is also checked against.
        assertEquals(200, UsbCommunicator.getInstance(app).dataTransfer(send, new byte[64], 100));
        assertEquals(3, DeviceDataHolder.getRotateDirectionFromDevice());
        frame.touch(300, 100, 400, 200);
        CalibrateData data = DeviceDataHolder.getCalibrateData();
        assertEquals(200, data.nStatus);
        assertEquals(120, data.a5cDataE);
        // The touch at 300,100 in a 400 by 200 area lies three quarters across and half way down,
        // which the data reports as 3072 and 2048, fractions of 4096.
        assertEquals(3072, data.x);
        assertEquals(2048, data.y);
    }

    @Test
    public void readSignalFillsSizeSamples() {
        start(true);
        BlockWriter sample = DeviceDataHolder.readSignal(80, 2);
        assertEquals(0xC8, sample.status);
        for (int channel = 0; channel < 80; channel++) {
            assertEquals(frame.levels[2][channel], sample.buffer[channel] & 0xFF);
        }
        // Only the first 80 bytes are filled; the byte after them stays zero, so the buffer is
        // longer than the size asked for.
        assertEquals(0, sample.buffer[80]);
    }

    @Test
    public void aFailedTransferGivesTheErrorStatus() {
        start(true);
        // The reply endpoint gone after the send: no data, not a success.
        UsbCommunicator.getInstance(app).dataIn = null;
        // The send succeeds but no reply can be read, and that case gives status 40.
        assertEquals(40, UsbCommunicator.getInstance(app).dataTransfer(DeviceDataHolder.frame(0xA0, 0), new byte[64], 100));
        frame.unplug();
        idle();
        assertEquals(-99, DeviceDataHolder.getRotateDirectionFromDevice());
        assertEquals(-99, DeviceDataHolder.getBootState());
        assertEquals(-99, DeviceDataHolder.getCalibrateData().nStatus);
        assertNotEquals(0xC8, DeviceDataHolder.readSignal(80, 0).status);
        assertEquals(null, DeviceDataHolder.getDeviceInfo());
    }
}
