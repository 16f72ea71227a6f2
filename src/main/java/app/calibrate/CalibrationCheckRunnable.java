/*
 * Runnable that reads the current calibration data from DeviceDataHolder and, when its status is
 * 200, sets the fragment's mDirection and calls selectDirection with the same value. The value
 * depends on which side of 2047 the x and y coordinates fall. The fragment is reached through the
 * LongPressCallback given at construction.
 */
package app.calibrate;

import bitstream.CalibrateData;

import device.DeviceDataHolder;

public final class CalibrationCheckRunnable implements Runnable {
    public final LongPressCallback owner;

    public CalibrationCheckRunnable(LongPressCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        EquipmentCalibrateFragment fragment=owner.fragment;
        CalibrateData data=DeviceDataHolder.getCalibrateData();
        // Any status other than 200 leaves the direction unchanged.
        if(200==data.nStatus){
            int x=data.x;
            int y=data.y;
            // the quadrant of the touch point selects the direction
            if(fragment.mMode==1){
                // A coordinate exactly equal to 2047 matches no branch, so the previous direction
                // stays.
                if(x>2047&&y<2047){
                    fragment.mDirection=0;
                    fragment.selectDirection(0);
                }else if(x<2047&&y<2047){
                    fragment.mDirection=1;
                    fragment.selectDirection(1);
                }else if(x<2047&&y>2047){
                    fragment.mDirection=2;
                    fragment.selectDirection(2);
                }else if(x>2047&&y>2047){
                    fragment.mDirection=3;
                    fragment.selectDirection(3);
                }
            }else{
                if(x<2047&&y<2047){
                    fragment.mDirection=0;
                    fragment.selectDirection(0);
                }else if(x<2047&&y>2047){
                    fragment.mDirection=1;
                    fragment.selectDirection(1);
                }else if(x>2047&&y>2047){
                    fragment.mDirection=2;
                    fragment.selectDirection(2);
                }else if(x>2047&&y<2047){
                    fragment.mDirection=3;
                    fragment.selectDirection(3);
                }
            }
        }
    }
}
