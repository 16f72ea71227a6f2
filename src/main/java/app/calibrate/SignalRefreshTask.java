/*
 * Polls the touch device in a background loop every 100 ms for signal data and, while checking is
 * on, for a pass or fail result. On each pass with the fragment's refreshing flag set, it may send
 * the 0xA2 command, reads six signal rows into DeviceDataHolder, and reads or zeroes six power
 * rows. It then either posts HideResultTask or sends the 0xA6 query and posts PassResultTask,
 * FailResultTask or ShowNgTask. All control comes from the fragment's public flags, and all view
 * work goes through the fragment's refreshHandler. Interrupting the thread ends the loop.
 */
package app.calibrate;

import android.util.Log;

import com.melveren.jrttouchtest.TouchTestApplication;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import app.usb.UsbCommunicator;
import bitstream.BlockWriter;
import bitstream.DeviceInfo;
import device.DeviceDataHolder;

public final class SignalRefreshTask implements Runnable {
    /**
     * The fragment whose flags, sizes, handler and views the loop reads and writes for the
     * thread's whole life.
     */
    public final SignalCheckFragment fragment;

    public SignalRefreshTask(SignalCheckFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The only exit is the break below, taken when the sleep throws.
        while (true) {
            try {
                // The sleep comes first, so even the first pass after Start waits 100 ms, and a
                // stopped loop still wakes ten times a second.
                Thread.sleep(100);
            } catch (Exception e) {
                // The InterruptedException raised by onDestroy's interrupt lands here and ends the
                // thread.
                Log.e(SignalCheckFragment.TAG, "信号值刷新线程停止:" + e.toString());
                break;
            }

            // While stopped, no USB traffic is sent, and a pending initFlag waits for the next
            // active pass.
            if (!this.fragment.refreshing) {
                continue;
            }

            Log.e(SignalCheckFragment.TAG, "refresh data ..." + this.fragment.refreshThread.getName());
            int errorcode;

            // The flag is cleared before the transfer, so a failed 0xA2 is only logged and not
            // retried. Its 10 s timeout can hold up this pass for that long.
            if (this.fragment.initFlag) {
                this.fragment.initFlag = false;
                byte[] commandA2 = new byte[]{
                        (byte) 0xFE,
                        (byte) 0xA2,
                        0x09,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                byte[] recv = new byte[64];
                errorcode = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(commandA2, recv, 10000);
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "完成信号值初始化失败");
                } else {
                    Log.d(SignalCheckFragment.TAG, "完成信号值初始化");
                }
            }

            // check error code
            BlockWriter sample = DeviceDataHolder.readSignal(this.fragment.xSize, 0);
            // Each signal read follows this pattern. A non-0xC8 status clears refreshing and
            // leaves the previous array in DeviceDataHolder, but the rest of the pass still runs,
            // because refreshing is only checked at the top of the loop.
            errorcode = sample.status;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSignalF = sample.buffer;  //setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeXSignalM);
            errorcode = sample.status;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSignalM = sample.buffer;  //setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeXSignalB);
            errorcode = sample.status;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSignalB = sample.buffer;  //setting value
            }

            // Y rows read ySize points; the type codes come from the fragment's fields.
            sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeYSignalF);
            errorcode = sample.status;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.ySignalF = sample.buffer; // setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeYSignalM);
            errorcode = sample.status;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.ySignalM = sample.buffer;
            }

            sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeYSignalB);
            errorcode = sample.status;

            // message 1 marks a read error, 0 asks for a redraw
            if (errorcode != 0xC8) {
                // Only this last Y read decides which message is sent. An earlier failure in the
                // same pass still ends in message 0 if this read succeeds.
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                this.fragment.refreshHandler.sendEmptyMessage(1);
            } else {
                DeviceDataHolder.ySignalB = sample.buffer;
                this.fragment.refreshHandler.sendEmptyMessage(0);
            }

            // With power off, the power arrays are replaced by zero-filled 500-byte arrays.
            // With power on, a failed read logs the error but does not clear refreshing.
            if (!this.fragment.powerOn) {
                DeviceDataHolder.xPowerF = new byte[500];
                DeviceDataHolder.yPowerF = new byte[500];
                DeviceDataHolder.xPowerM = new byte[500];
                DeviceDataHolder.yPowerM = new byte[500];
                DeviceDataHolder.xPowerB = new byte[500];
                DeviceDataHolder.yPowerB = new byte[500];
            } else {
                // A failed power read keeps the previous array, which may be a zeroed one left by
                // a power-off pass.
                sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeXPowerF);
                errorcode = sample.status;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.xPowerF = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeXPowerM);
                errorcode = sample.status;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.xPowerM = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeXPowerB);
                errorcode = sample.status;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.xPowerB = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeYPowerF);
                errorcode = sample.status;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.yPowerF = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeYPowerM);
                errorcode = sample.status;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.yPowerM = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeYPowerB);
                errorcode = sample.status;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                    // With power on, this is the second message of the pass, so the charts can get
                    // two redraws, or a redraw followed by a disable.
                    this.fragment.refreshHandler.sendEmptyMessage(1);
                } else {
                    DeviceDataHolder.yPowerB = sample.buffer;
                    this.fragment.refreshHandler.sendEmptyMessage(0);
                }
            }

            // Posted on every pass while checking is off, and the result query is skipped.
            if (!this.fragment.checkResultFlag) {
                this.fragment.refreshHandler.post(new HideResultTask(this.fragment));
                continue;
            }

            byte[] commandA6 = new byte[]{
                    (byte) 0xFE,
                    (byte) 0xA6,
                    0x02,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] recv = new byte[64];

            // Created fresh on each pass, so no fields carry over from an earlier check.
            BlockWriter result = new BlockWriter();

            // The timeout is 100 ms, and the status is stored on result below whatever the
            // outcome.
            errorcode = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(commandA6, recv, 100);

            if (errorcode == 0xC8) {    //  true device status
                // The reply counts only if it echoes FE A6 and carries 0x82 in byte 2. Codes here
                // are big-endian, the opposite of the 0xA5 counts. For example, recv[7]=0x00 and
                // recv[8]=0x05 give firstChannel 5. On a mismatch the fields keep whatever new
                // BlockWriter() set.
                if (recv[0] == (byte) 0xFE && recv[1] == (byte) 0xA6 && recv[2] == (byte) 0x82) {
                    result.resultType = recv[4];
                    result.axis = recv[5];
                    result.direction = recv[6];
                    result.firstChannel = ((recv[7] & 0xFF) << 8) + (recv[8] & 0xFF);
                    result.lastChannel = ((recv[9] & 0xFF) << 8) + (recv[10] & 0xFF);
                }
            }
            result.status = errorcode;

            // 0 posts PassResultTask, 1 posts FailResultTask with the device's channel range, and
            // 2 posts ShowNgTask; any other value posts nothing.
            int rawType = result.resultType;

            // when the device reports a pass, also look for weak signal points
            if (rawType == 0) {
                // The threshold uses the activity's DeviceInfo. With voltage 4700 or more and
                // temperature 20, it is (20+40)*0.5 = 30, so any non-zero point below 30 turns the
                // pass into type 2. Below 4700 the threshold stays 0, and no unsigned byte is
                // below 0, so nothing gets flagged.
                DeviceInfo deviceInfo = ((MainActivity) this.fragment.m_parent).deviceInfo;
                float ngPointCondition = 0;
                if (deviceInfo.voltage >= 4700) {
                    ngPointCondition = (deviceInfo.temperature + 40) * 0.5f;
                }

                // Only rows F and B of each axis are scanned; the M rows and power rows are not.
                // Bytes are read as unsigned, zeros are skipped, and each loop stops at its first
                // weak point.
                for (int i = 0; i < this.fragment.xSize; i++) {
                    if ((((DeviceDataHolder.xSignalF[i]) & 0xFF) != 0) && (((DeviceDataHolder.xSignalF[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }

                for (int i = 0; i < this.fragment.xSize; i++) {
                    if ((((DeviceDataHolder.xSignalB[i]) & 0xFF) != 0) && (((DeviceDataHolder.xSignalB[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }


                for (int i = 0; i < this.fragment.ySize; i++) {
                    if ((((DeviceDataHolder.ySignalF[i]) & 0xFF) != 0) && (((DeviceDataHolder.ySignalF[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }

                for (int i = 0; i < this.fragment.ySize; i++) {
                    if ((((DeviceDataHolder.ySignalB[i]) & 0xFF) != 0) && (((DeviceDataHolder.ySignalB[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }
            }

            result.resultType = rawType;
            int resultErrorCode = result.status;

            // A failed 0xA6 transfer posts nothing, so the label from the last good check stays on
            // screen.
            if (0xC8 != resultErrorCode) {
                continue;
            }

            if (rawType == 0) {
                this.fragment.refreshHandler.post(new PassResultTask(this.fragment));
            } else if (1 == rawType) {
                this.fragment.refreshHandler.post(new FailResultTask(this.fragment, result));
            } else if (2 == rawType) {
                this.fragment.refreshHandler.post(new ShowNgTask(this.fragment));
            }

        }
    }
}
