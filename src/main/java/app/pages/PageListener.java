/*
 * Reacts to page changes in the main pager by updating the tab strip, then making the newly shown
 * page read its device data again, so pages 1, 2 and 3 show values current when they appear.
 */
package app.pages;

import androidx.viewpager.widget.ViewPager;

import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import app.calibrate.EquipmentCalibrateFragment;
import app.calibrate.SignalCheckFragment;
import app.calibrate.TouchSettingsFragment;

/**
 * Marks the tab of the page shown and reads that page's device data again.
 */
public final class PageListener extends ViewPager.SimpleOnPageChangeListener {

    public final MainActivity activity;

    public PageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.updateTabSelection(position);
        // Pages 0 and 4 get only the tab update.
        switch (position) {
            case 1:
                // The casts assume fragmentMap holds exactly these page types under keys 1, 2 and
                // 3.
                SignalCheckFragment signalCheckFragment = (SignalCheckFragment) MainActivity.fragmentMap.get(1);
                signalCheckFragment.initUI();
                signalCheckFragment.refreshDeviceInfoToUI();
                break;
            case 2:
                ((TouchSettingsFragment) MainActivity.fragmentMap.get(2)).refreshSettings();
                break;
            case 3:
                ((EquipmentCalibrateFragment) MainActivity.fragmentMap.get(3)).refreshCalibrateData();
                break;
            default:
                break;
        }
    }
}
