package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.widget.TextView;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import app.calibrate.ConnectionFragment;

public class MainActivityTest extends AppTestBase {

    @Test
    public void tabButtonsSwitchPages() {
        start(false);
        assertEquals("v1.0", activity.versionText.getText().toString());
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
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void connectFillsTheDeviceInformationAndSelectsTheIcon() {
        start(true);
        assertEquals("V1.00", activity.helper.firmware);
        assertEquals(80, activity.helper.xSize);
        assertTrue(activity.connectStatusView.isSelected());
        ConnectionFragment page = (ConnectionFragment) MainActivity.fragmentMap.get(0);
        assertTrue(page.deviceInfoText.getText().toString().contains("IR Touch Frame"));
    }

    @Test
    public void unplugGives405AndClearsTheIcon() {
        start(true);
        frame.unplug();
        idle();
        TextView event = activity.findViewById(R.id.view_tv_usb_event);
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
        assertEquals(null, activity.helper);
    }
}
