package app.calibrate;

import android.util.Log;

import com.melveren.jrttouchtest.TouchTestApplication;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import app.usb.UsbCommunicator;
import bitstream.BlockWriter;
import bitstream.DeviceInfo;
import device.DeviceDataHolder;

/**
 * Worker loop that wakes every 100 ms. It stays idle while refreshing is false and ends only when
 * sleep throws, for example on interrupt.
 */
public final class SignalRefreshTask implements Runnable {
    public final SignalCheckFragment fragment;

    public SignalRefreshTask(SignalCheckFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(SignalCheckFragment.TAG, "信号值刷新线程停止:" + e.toString());
                break;
            }

            if (!this.fragment.refreshing) {
                continue;
            }

            Log.e(SignalCheckFragment.TAG, "refresh data ..." + this.fragment.refreshThread.getName());
            int errorcode;

            if (this.fragment.initFlag) {
                // The flag is cleared before the 0xA2 request is sent, so each click triggers
                // exactly one request even if it fails.
                this.fragment.initFlag = false;
                int statusDevice = DeviceDataHolder.deviceStatus;
                byte[] commandZyrA2 = new byte[]{
                        (byte) 0xFE,
                        (byte) 0xA2,
                        0x09,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                byte[] recv = new byte[64];
                errorcode = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(commandZyrA2, recv, 10000);
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "完成信号值初始化失败");
                } else {
                    Log.d(SignalCheckFragment.TAG, "完成信号值初始化");
                }
            }

            // check error code
            BlockWriter sample = DeviceDataHolder.readSignal(this.fragment.xSize, 0);
            // The returned position holds the transfer status. The buffer is stored only on 0xC8,
            // so after a failure the previous sample stays in DeviceDataHolder. A failure stops
            // later passes by clearing refreshing, but the remaining reads in this pass still run.
            errorcode = sample.position;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSample0 = sample.buffer;  //setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeX2ndSignal);
            errorcode = sample.position;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSample1 = sample.buffer;  //setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeX4thSignal);
            errorcode = sample.position;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSample3 = sample.buffer;  //setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeX1stSignal);
            errorcode = sample.position;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.ySample0 = sample.buffer; // setting value
            }

            sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeX3rdSignal);
            errorcode = sample.position;
            if (errorcode != 0xC8) {
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
            } else {
                DeviceDataHolder.xSample2 = sample.buffer;
            }

            sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeX5thSignal);
            errorcode = sample.position;

            // message 1 marks a read error, 0 asks for a redraw
            if (errorcode != 0xC8) {
                // Only this last read decides the message: 1 for an error, 0 for a redraw.
                // Failures of the earlier reads send nothing.
                this.fragment.refreshing = false;
                Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                this.fragment.refreshHandler.sendEmptyMessage(1);
            } else {
                DeviceDataHolder.ySample4 = sample.buffer;
                this.fragment.refreshHandler.sendEmptyMessage(0);
            }

            // With power off, samplesA to samplesF are replaced by zero-filled 500-byte arrays.
            // With power on, a failed read logs the error but does not clear refreshing.
            if (!this.fragment.powerOn) {
                DeviceDataHolder.samplesA = new byte[500];
                DeviceDataHolder.samplesB = new byte[500];
                DeviceDataHolder.samplesC = new byte[500];
                DeviceDataHolder.samplesD = new byte[500];
                DeviceDataHolder.samplesE = new byte[500];
                DeviceDataHolder.samplesF = new byte[500];
            } else {
                sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeY1stSignal);
                errorcode = sample.position;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.samplesA = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeY3rdSignal);
                errorcode = sample.position;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.samplesC = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.xSize, this.fragment.typeY5thSignal);
                errorcode = sample.position;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.samplesE = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeY2ndSignal);
                errorcode = sample.position;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.samplesB = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeY4thSignal);
                errorcode = sample.position;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                } else {
                    DeviceDataHolder.samplesD = sample.buffer;
                }

                sample = DeviceDataHolder.readSignal(this.fragment.ySize, this.fragment.typeY6thSignal);
                errorcode = sample.position;
                if (errorcode != 0xC8) {
                    Log.e(SignalCheckFragment.TAG, "get signal errorcode :" + errorcode);
                    this.fragment.refreshHandler.sendEmptyMessage(1);
                } else {
                    DeviceDataHolder.samplesF = sample.buffer;
                    this.fragment.refreshHandler.sendEmptyMessage(0);
                }
            }

            // With checking off, the result is hidden on every pass and the 0xA6 check is skipped.
            if (!this.fragment.checkResultFlag) {
                this.fragment.refreshHandler.post(new HideResultTask(this.fragment));
                continue;
            }

            int statusDevice = DeviceDataHolder.deviceStatus;
            byte[] mmBuffer = new byte[]{
                    (byte) 0xFE,
                    (byte) 0xA6,
                    0x02,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] b_recv = new byte[64];

            BlockWriter result = new BlockWriter();

            errorcode = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(mmBuffer, b_recv, 100);

            if (errorcode == 0xC8) {    //  true device status
                // The reply counts only if it echoes FE A6 and carries 0x82 in byte 2. Codes here
                // are big-endian, the opposite of the 0xA5 counts. For example, b_recv[7]=0x00 and
                // b_recv[8]=0x05 give prevCode 5. On a mismatch the fields keep whatever new
                // BlockWriter() set.
                if (b_recv[0] == (byte) 0xFE && b_recv[1] == (byte) 0xA6 && b_recv[2] == (byte) 0x82) {
                    result.bitCount = b_recv[4];
                    result.blockSize = b_recv[5];
                    result.codeLength = b_recv[6];
                    result.prevCode = ((b_recv[7] & 0xFF) << 8) + (b_recv[8] & 0xFF);
                    result.currentCode = ((b_recv[9] & 0xFF) << 8) + (b_recv[10] & 0xFF);
                }
            }
            // Stores the transfer status; the check at the end of the pass uses it to post nothing
            // when the transfer failed.
            result.position = errorcode;

            // 0 means pass, 1 means a device-reported failure (FailResultTask) and 2 means a weak
            // point (ShowNgTask). Other values post nothing.
            int rawType = result.bitCount;

            // when the device reports a pass, also look for weak signal points
            if (rawType == 0) {
                DeviceInfo deviceInfo = ((MainActivity) this.fragment.m_parent).helper;
                // The threshold stays 0 unless voltage is at least 4700, and no sample can be
                // below 0, so in that case this scan never finds a point. Otherwise the threshold
                // is (temperature + 40) * 0.5, e.g. temperature 30 gives 35.0. Samples are read
                // unsigned, and zero entries are skipped.
                float ngPointCondition = 0;
                if (deviceInfo.voltage >= 4700) {
                    ngPointCondition = (deviceInfo.temperature + 40) * 0.5f;
                }

                // The loops run to xSize or ySize, so each stored sample array must hold at least
                // that many entries.
                for (int i = 0; i < this.fragment.xSize; i++) {
                    if ((((DeviceDataHolder.xSample0[i]) & 0xFF) != 0) && (((DeviceDataHolder.xSample0[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }

                for (int i = 0; i < this.fragment.xSize; i++) {
                    if ((((DeviceDataHolder.xSample3[i]) & 0xFF) != 0) && (((DeviceDataHolder.xSample3[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }


                for (int i = 0; i < this.fragment.ySize; i++) {
                    if ((((DeviceDataHolder.ySample0[i]) & 0xFF) != 0) && (((DeviceDataHolder.ySample0[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }

                for (int i = 0; i < this.fragment.ySize; i++) {
                    if ((((DeviceDataHolder.ySample4[i]) & 0xFF) != 0) && (((DeviceDataHolder.ySample4[i]) & 0xFF) < ngPointCondition)) {
                        rawType = 2;
                        break;
                    }
                }
            }

            result.bitCount = rawType;
            int resultErrorCode = result.position;

            // A failed transfer posts no result, so whatever result was shown last stays on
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
