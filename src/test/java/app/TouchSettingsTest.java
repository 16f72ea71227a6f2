/*
 * Checks the touch settings page, page index 2. Pressed buttons send rotation, mirror, touch mode,
 * lock and serial mode to the simulated frame and stay checked when it accepts them. When the
 * frame is unplugged they uncheck and show a toast with the failure code. The width labels follow
 * a German decimal comma.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.calibrate.TouchSettingsFragment;
import touchframe.Start;

public class TouchSettingsTest extends AppTestBase {

    /** As a user presses it: isPressed() is true while it changes. */
    private void press(CompoundButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    @Test
    public void confirmedChangesReachTheDeviceAndStayChecked() {
        start(true);
        // Set before the page opens, which then checks the mode-3 button: the button numbers run
        // one above the frame's values, and pressing mode 2 below sets 1.
        frame.serialMode = 2;
        TouchSettingsFragment page = page(2);
        assertTrue(page.touchModeMTouchButton.isChecked());
        assertTrue(page.serialPortMode3Button.isChecked());

        press(page.rotate180RadioButton);
        press(page.mirrorCheckBox);
        press(page.touchModeMouseButton);
        press(page.touchLockCheckBox);
        press(page.serialPortMode2Button);
        // rotate180 gives rotation 2, one step per 90 degrees; mouse mode is touchMode 1.
        assertEquals(2, frame.rotation);
        assertEquals(1, frame.mirror);
        assertEquals(1, frame.touchMode);
        assertEquals(1, frame.touchModeLock);
        assertEquals(1, frame.serialMode);
        assertTrue(page.rotate180RadioButton.isChecked() && !page.rotate0RadioButton.isChecked());
        assertTrue(page.mirrorCheckBox.isChecked());
        assertTrue(page.touchModeMouseButton.isChecked() && !page.touchModeMTouchButton.isChecked());
        assertTrue(page.touchLockCheckBox.isChecked());
        assertTrue(page.serialPortMode2Button.isChecked() && !page.serialPortMode3Button.isChecked());
        // No toast at all means that every change was confirmed.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedChangesUncheckAndShowTheirCode() {
        start(true);
        TouchSettingsFragment page = page(2);
        frame.unplug();
        idle();
        // Rotation keeps the transfer's own status; the strictly checked replies show -99.
        press(page.rotate90RadioButton);
        assertFalse(page.rotate90RadioButton.isChecked());
        // The full-width colon before the code is part of the expected message.
        assertEquals("Setting the rotation failed：38", ShadowToast.getTextOfLatestToast());
        press(page.serialPortMode4Button);
        assertFalse(page.serialPortMode4Button.isChecked());
        assertEquals("Setting the serial port mode failed：-99", ShadowToast.getTextOfLatestToast());
        press(page.touchModeTouchButton);
        assertFalse(page.touchModeTouchButton.isChecked());
        assertEquals("Setting the touch mode failed：-99", ShadowToast.getTextOfLatestToast());
        press(page.mirrorCheckBox);
        assertFalse(page.mirrorCheckBox.isChecked());
        // The mirror failure message carries no code.
        assertEquals("Setting the mirror mode failed", ShadowToast.getTextOfLatestToast());
        press(page.touchLockCheckBox);
        assertFalse(page.touchLockCheckBox.isChecked());
        // Nothing reached the frame: rotation keeps 0 and touch mode its starting 3.
        assertEquals(0, frame.rotation);
        assertEquals(3, frame.touchMode);
    }

    @Test
    @Config(qualifiers = "de-w800dp-h480dp-land-mdpi")
    public void widthsSetWithADecimalCommaLocale() throws Exception {
        Start hand = startByHand();
        hand.run(new String[] {"tap", "button_third"});
        hand.run(new String[] {"seek", "view_seekBar_serial_port", "15"});
        hand.run(new String[] {"seek", "view_seekBar_usb", "27"});
        TouchSettingsFragment page = page(2);
        // Seek positions 15 and 27 show as tenths: 1,5 and 2,7.
        assertEquals("1,5", page.serialPortWidthText.getText().toString());
        assertEquals("2,7", page.usbWidthText.getText().toString());
    }
}
