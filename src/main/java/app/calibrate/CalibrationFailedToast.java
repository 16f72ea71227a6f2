/*
 * Runnable that shows a short toast with the single-click calibration failure text, using the
 * context and resources of the fragment held by the owning LongPressCallback.
 */
package app.calibrate;

import android.widget.Toast;

import com.melveren.jrttouchtest.R;

public final class CalibrationFailedToast implements Runnable {
    public final LongPressCallback owner;

    public CalibrationFailedToast(LongPressCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.fragment.getContext(),owner.fragment.getString(R.string.page_equipment_calibrate_single_click_failed_toast), Toast.LENGTH_SHORT).show();
    }
}
