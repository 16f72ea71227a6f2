/*
 * Long-click listener for the calibration screen's LongClickView; it only stores the fragment
 * passed in by bindViews.
 */
package app.calibrate;

import com.melveren.jrttouchtest.views.LongClickView;

public final class LongPressCallback implements LongClickView.LongClickListener {

    public final EquipmentCalibrateFragment fragment;

    public LongPressCallback(EquipmentCalibrateFragment fragment) {
        this.fragment = fragment;
    }
}
