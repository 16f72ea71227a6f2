/*
 * Checks the calibration page against the simulated frame. It tests which touch quadrant picks
 * which direction in both operate modes, and that the nudge and reset buttons write the expected
 * values to the frame and show them. It also checks that an unplugged frame shows the read error,
 * and that releasing a press early shows the single-click failure toast.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.melveren.jrttouchtest.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.calibrate.CalibrationCheckRunnable;
import app.calibrate.EquipmentCalibrateFragment;
import app.calibrate.LongPressCallback;

public class CalibrationTest extends AppTestBase {

    /**
     * Sets a touch at (x, y) and runs the page's calibration check once on the test thread,
     * returning the direction the page chose.
     */
    private int directionAt(EquipmentCalibrateFragment page, int x, int y) {
        frame.touch(x, y, 4096, 4096);
        new CalibrationCheckRunnable(new LongPressCallback(page)).run();
        return page.mDirection;
    }

    @Test
    public void theTouchedQuadrantSelectsTheDirectionInBothModes() {
        start(true);
        EquipmentCalibrateFragment page = page(3);
        assertEquals(0, page.mMode);
        // Mode 0: low x and low y give 0, low x and high y 1, both high 2, high x and low y 3,
        // each point well inside its quadrant of 0 to 4095.
        assertEquals(0, directionAt(page, 1000, 1000));
        assertEquals(1, directionAt(page, 1000, 3000));
        assertEquals(2, directionAt(page, 3000, 3000));
        assertEquals(3, directionAt(page, 3000, 1000));
        // After direction 3, right is the checked button.
        assertTrue(page.mRightBt.isChecked() && !page.mTopBt.isChecked());

        // The page reads the mode from the frame, so it changes only after refreshCalibrateData.
        frame.operateMode = 1;
        page.refreshCalibrateData();
        assertEquals(1, page.mMode);
        // Mode 1 moves every quadrant's direction up by one, wrapping 3 to 0: high x and low y, 3
        // in mode 0, is 0 here.
        assertEquals(0, directionAt(page, 3000, 1000));
        assertEquals(1, directionAt(page, 1000, 1000));
        assertEquals(2, directionAt(page, 1000, 3000));
        assertEquals(3, directionAt(page, 3000, 3000));
    }

    @Test
    public void aNudgeSendsTheNewValuesAndResetRestoresTheDefaults() {
        start(true);
        EquipmentCalibrateFragment page = page(3);
        // The frame starts at D 100, E 120, F 140, G 160, shown joined by dashes.
        assertEquals("100-120-140-160", page.mTvValue.getText().toString());
        // Top in takes E from 120 to 117, a step of 3, and the frame holds the new value.
        page.mView.findViewById(R.id.btn_top_in).performClick();
        assertArrayEquals(new int[] {100, 117, 140, 160}, frame.calibration);
        assertEquals("100-117-140-160", page.mTvValue.getText().toString());
        // Operate mode 1 swaps left and right: left in moves F, as right in does in mode 0.
        page.mMode = 1;
        page.mView.findViewById(R.id.btn_left_in).performClick();
        // F goes from 140 to 143: an in step on this side raises F by 3, while top in lowered E by
        // 3.
        assertArrayEquals(new int[] {100, 117, 143, 160}, frame.calibration);

        // Reset brings back the frame's defaults, which the page reads back and confirms with a
        // toast.
        page.mResetBT.performClick();
        assertArrayEquals(new int[] {100, 120, 140, 160}, frame.calibration);
        assertEquals("100-120-140-160", page.mTvValue.getText().toString());
        assertEquals(app.getString(R.string.page_equipment_calibrate_reset_succeed), ShadowToast.getTextOfLatestToast());
        // Once unplugged, the read fails and the page shows its error text instead of the values.
        frame.unplug();
        idle();
        page.refreshCalibrateData();
        assertEquals("caldata err!!", page.mTvValue.getText().toString());
    }

    @Test
    public void aPressReleasedEarlyShowsTheSingleClickFailure() {
        start(true);
        EquipmentCalibrateFragment page = page(3);
        long now = SystemClock.uptimeMillis();
        // Down and up share one time stamp, so the press ends before any long-press timeout and
        // counts as early.
        page.mLongClickView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.mLongClickView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // The toast is posted to the page's handler, so the looper must run before it can be seen.
        idle();
        assertEquals(app.getString(R.string.page_equipment_calibrate_single_click_failed_toast), ShadowToast.getTextOfLatestToast());
    }
}
