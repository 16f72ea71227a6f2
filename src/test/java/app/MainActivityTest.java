/*
 * Exercises the main activity against the simulated frame. The tab buttons switch pager pages and
 * their selected state, and the exit button kills the process. Connecting fills deviceInfo and
 * selects the status icon, while unplugging and plugging again update the USB event text and the
 * icon. A device in boot mode takes a separate branch. Judging by these assertions, start(true)
 * begins with the frame attached and connected, and start(false) without it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Process;
import android.widget.TextView;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.calibrate.ConnectionFragment;
import app.usb.UsbCommunicator;

public class MainActivityTest extends AppTestBase {

    @Test
    public void tabButtonsSwitchPages() {
        start(false);
        // The version text is set even with no device attached.
        assertEquals("v1.0", activity.versionText.getText().toString());
        // thirdButton selects page index 2, and only the tapped tab stays selected.
        activity.thirdButton.performClick();
        idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertTrue(activity.thirdButton.isSelected());
        assertFalse(activity.firstButton.isSelected());
        activity.fifthButton.performClick();
        idle();
        assertEquals(4, activity.viewPager.getCurrentItem());
        assertTrue(activity.fifthButton.isSelected());
        assertFalse(activity.thirdButton.isSelected());
    }

    @Test
    public void exitKillsTheProcess() {
        start(false);
        activity.exitButton.performClick();
        // ShadowProcess only records the kill, so the test process itself goes on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void connectFillsTheDeviceInformationAndSelectsTheIcon() {
        start(true);
        assertEquals("V1.00", activity.deviceInfo.firmware);
        assertEquals(80, activity.deviceInfo.xSize);
        assertTrue(activity.connectStatusView.isSelected());
        // fragmentMap is static and keyed by page index; entry 0 is the connection page.
        ConnectionFragment page = (ConnectionFragment) MainActivity.fragmentMap.get(0);
        assertTrue(page.deviceInfoText.getText().toString().contains("IR Touch Frame"));
    }

    @Test
    public void unplugGives405AndClearsTheIcon() {
        start(true);
        frame.unplug();
        idle();
        TextView event = activity.findViewById(R.id.view_tv_usb_event);
        // The event text joins the unplug message and the device's product name with a colon.
        assertEquals(app.getString(R.string.usb_device_infrared_unplug) + ":IR Touch Frame", event.getText().toString());
        assertFalse(activity.connectStatusView.isSelected());
        // Plugged in again, the connect button connects again.
        frame.plug();
        activity.findViewById(R.id.view_btn_connect).performClick();
        idle();
        assertTrue(activity.connectStatusView.isSelected());
    }

    @Test
    public void nothingAttachedAsksToConnect() {
        start(false);
        TextView event = activity.findViewById(R.id.view_tv_usb_event);
        assertEquals(app.getString(R.string.usb_device_request_connect), event.getText().toString());
        assertFalse(activity.connectStatusView.isSelected());
        // With no connection, deviceInfo stays null.
        assertEquals(null, activity.deviceInfo);
    }

    @Test
    public void connectingInBootModeTakesTheBootBranch() {
        // Set before start, so the device is first seen in boot mode.
        frame.bootMode = true;
        start(true);
        UsbCommunicator communicator = UsbCommunicator.getInstance(app);
        // The boot branch reads boot version 105 and takes the endpoint at address 0x01 as boot
        // out; it leaves the status icon unselected.
        assertEquals("105", communicator.m_strBootVersion);
        assertEquals(0x01, communicator.bootOut.getAddress());
        assertFalse(activity.connectStatusView.isSelected());
    }

    @Test
    public void aBootDeviceWithoutEndpointsFailsToEnterBoot() {
        // An interface with no endpoints leaves the boot branch nothing to open.
        UsbInterface bare = new UsbInterface(0, 0, "boot", 0xFF, 0, 0);
        bare.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {bare});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/009", 4353, 65535, 0, 0, 0, "x", "boot", "1.05",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The true argument grants permission for the device up front, so the toast below comes
        // from the bare interface.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        start(false);
        assertEquals(app.getString(R.string.page_firmware_update_enter_boot_failed), ShadowToast.getTextOfLatestToast());
    }
}
