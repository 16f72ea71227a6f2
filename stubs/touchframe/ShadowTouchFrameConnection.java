package touchframe;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the stand-in touch frame: hands the app's bulk transfers to TouchFrame.current instead
 * of Robolectric's piped streams. Named in @Config(shadows = ...).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowTouchFrameConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        TouchFrame frame = TouchFrame.current;
        return frame == null ? -1 : frame.bulkTransfer(endpoint, buffer, length);
    }
}
