/*
 * Drives the signal check page, page index 1, against the simulated frame. A clean frame passes,
 * while a finger or a weak level fails named channels. An unplug stops the reading and disables
 * the charts, and closing the activity ends the reading thread. checking() connects, starts the
 * reading and the check; result() waits up to five seconds for a given result text.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.calibrate.SignalCheckFragment;
import touchframe.Start;

public class SignalCheckTest extends AppTestBase {

    private SignalCheckFragment checking() {
        start(true);
        SignalCheckFragment page = page(1);
        assertEquals(80, page.xSize);
        // An 80 by 48 frame, the size the channel numbers below refer to.
        assertEquals("[X:80 * Y:48]", page.deviceXyText.getText().toString());
        page.StartButton.performClick();
        page.checkButton.performClick();
        return page;
    }

    private String result(SignalCheckFragment page, String expected) {
        waitFor(() -> expected.equals(page.checkResultText.getText().toString()), 5000);
        return page.checkResultText.getText().toString();
    }

    @Test
    public void passThenAFingerFailsItsChannels() {
        SignalCheckFragment page = checking();
        assertEquals("PASS√", result(page, "PASS√"));
        // Row 4 of the frame's levels is what lands in xSignalB, compared as unsigned bytes.
        assertEquals(frame.levels[4][10], device.DeviceDataHolder.xSignalB[10] & 0xFF);
        // Channels 38 to 42 of 80 lie under a finger in the middle of the frame.
        frame.touch(200, 100, 400, 200);
        // The failing channel indices 38 to 42 are shown counting from one, as 39-43.
        assertEquals("X Send (39-43)", result(page, "X Send (39-43)"));
        assertEquals(View.VISIBLE, page.checkResultNg.getVisibility());
    }

    @Test
    public void aWeakPointShowsTheNgPanelOnlyAtFullVoltage() {
        // Channel 5 of row 0 at level 20 is the weak point.
        frame.levels[0][5] = 20;
        SignalCheckFragment page = checking();
        waitFor(() -> page.checkResultNg.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, page.checkResultNg.getVisibility());
        // While the NG panel shows, the result text stays empty.
        assertEquals("", page.checkResultText.getText().toString());
        // At a voltage of 4600 the same weak point passes, so the NG panel appears only at full
        // voltage.
        activity.deviceInfo.voltage = 4600;
        assertEquals("PASS√", result(page, "PASS√"));
    }

    @Test
    public void unplugWhileReadingStopsAndMarksTheCharts() {
        SignalCheckFragment page = checking();
        result(page, "PASS√");
        frame.unplug();
        waitFor(() -> page.xChart.disabled, 5000);
        assertTrue(page.xChart.disabled);
        assertTrue(page.yChart.disabled);
        assertFalse(page.refreshing);
    }

    @Test
    public void closingTheAppEndsTheReadingThread() throws Exception {
        start(true);
        Thread reading = ((SignalCheckFragment) page(1)).refreshThread;
        // Pausing, stopping and destroying the activity must end the thread within the two seconds
        // joined below.
        controller.pause().stop().destroy();
        reading.join(2000);
        assertFalse(reading.isAlive());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void theLockBoxKeepsThePageUntilUnchecked() throws Exception {
        Start hand = startByHand();
        // A leftward swipe across the middle of the screen, which would move to the next page.
        String[] swipe = {"swipe", "700", "250", "100", "250"};
        hand.run(new String[] {"tap", "button_second"});
        hand.run(swipe);
        // With the lock box checked, the pager stays on page 1.
        assertEquals(1, activity.viewPager.getCurrentItem());
        hand.run(new String[] {"uncheck", "view_limit_scroll_checkbox"});
        hand.run(swipe);
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertTrue(activity.thirdButton.isSelected());
    }
}
