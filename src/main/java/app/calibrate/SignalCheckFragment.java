/*
 * Runs the signal-check page: it reads the panel's channel counts over USB, puts one frequency
 * chart per axis on screen, and starts a SignalRefreshTask worker that polls signal data while
 * Start is active. The fragment and the worker share state through public fields. Buttons and
 * checkboxes set refreshing, initFlag, powerOn and checkResultFlag, which the worker reads on each
 * pass, and xSize and ySize set how many channels it reads. The worker hands work back through
 * refreshHandler, with messages that redraw or disable the charts and with posted result tasks
 * that change checkResultText and checkResultNg. onViewCreated must run initUI first, because the
 * listeners and result tasks use the views it binds.
 */
package app.calibrate;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.TouchTestApplication;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;
import com.melveren.jrttouchtest.views.MyViewPager;

import app.chart.FrequencyChartView;
import app.usb.UsbCommunicator;
import bitstream.DeviceInfo;
import device.DeviceDataHolder;
import fragment.BaseFragment;

public class SignalCheckFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = SignalCheckFragment.class.getSimpleName();
    public TextView deviceXyText;
    public TextView deviceInfoText;
    public FrameLayout xLayout;
    public FrameLayout yLayout;
    /**
     * Set once by startRefreshThread and interrupted by onDestroy; the worker also reads its name
     * for logging.
     */
    public Thread refreshThread = null;
    /**
     * Channel counts from the 0xA5 reply. The worker reads this many points per X or Y row and
     * scans this many in the weak-point check; both stay 0 when the reply failed.
     */
    public int xSize;
    public int ySize;
    /**
     * True from Start until Stop or until a failed signal read clears it. While it is false, the
     * worker skips whole passes.
     */
    public boolean refreshing = false;
    /**
     * Changed only by user touches on cbPower; it decides whether the worker reads the six power
     * rows or replaces them with zeroed arrays.
     */
    public boolean powerOn = false;
    /**
     * One-shot request for the 0xA2 command; the worker clears it before sending.
     */
    public boolean initFlag = false;
    // checkbox
    public CheckBox cbPower;
    public CheckBox cbLimitScroll;
    public FragmentActivity m_parent;
    /**
     * Toggled by the check button. While false, the worker hides the result; while true, it sends
     * the 0xA6 query on every pass.
     */
    public boolean checkResultFlag = false;
    public RelativeLayout checkResultNg;
    public TextView checkResultText;
    public Button checkButton;
    public Button StartButton;
    public Button InitButton;
    public Button StopButton;
    public View rootView;
    public FrequencyChartView xChart;
    public FrequencyChartView yChart;
    /**
     * Type codes passed to DeviceDataHolder.readSignal, per axis and chart row F, M, B: the
     * signals run 1 to 5 (X row F is type 0) and the power-on signals 0x0C to 0x11.
     */
    public int typeYSignalF = 1;
    public int typeXSignalM = 2;
    public int typeYSignalM = 3;
    public int typeXSignalB = 4;
    public int typeYSignalB = 5;
    public int typeXPowerF = 0x0C;
    public int typeYPowerF = 0x0D;
    public int typeXPowerM = 0x0E;
    public int typeYPowerM = 0x0f;
    public int typeXPowerB = 0x10;
    public int typeYPowerB = 0x11;

    /**
     * Binds the views, asks the device for its channel counts with the 0xA5 command, and builds
     * one chart per axis. The fragment's xSize and ySize come from this reply, not from the
     * activity's DeviceInfo.
     */
    public void initUI() {
        InitButton = (Button) rootView.findViewById(R.id.view_btn_signal_init);
        StartButton = (Button) rootView.findViewById(R.id.view_btn_signal_start);
        StopButton = (Button) rootView.findViewById(R.id.view_btn_signal_stop);
        deviceInfoText = (TextView) rootView.findViewById(R.id.view_tv_signal_device_info);
        deviceXyText = (TextView) rootView.findViewById(R.id.view_tv_signal_device_xy);
        xLayout = (FrameLayout) rootView.findViewById(R.id.view_layout_x);
        yLayout = (FrameLayout) rootView.findViewById(R.id.view_layout_y);
        checkButton = (Button) rootView.findViewById(R.id.view_btn_signal_check);
        checkResultText = (TextView) rootView.findViewById(R.id.view_tv_checkresult);
        checkResultNg = (RelativeLayout) rootView.findViewById(R.id.view_checkresult_ng);

        // Both counts stay 0 unless the transfer returns 0xC8 and the reply header matches, so a
        // failed read leaves xSize and ySize at 0.
        int xCount = 0, yCount = 0;
        byte[] commandA5 = new byte[]{
                (byte) 0xFE,
                (byte) 0xA5,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] recv = new byte[64];
        // get value
        int errorCode = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(commandA5, recv, 100);
        if (errorCode == 0xC8) {    //  true device status
            if (recv[0] == (byte) 0xFE && recv[1] == (byte) 0xA5 && recv[2] == (byte) 0x80) {
                // The counts are little-endian: recv[6]=0x20 and recv[7]=0x01 give 0x0120, that is
                // 288 channels.
                xCount = ((recv[7] & 0xFF) << 8) + (recv[6] & 0xFF);
                yCount = ((recv[9] & 0xFF) << 8) + (recv[8] & 0xFF);
                // A reported zero becomes 1, so a good reply always yields a positive size, and
                // only a failed reply leaves 0.
                if (xCount == 0) {
                    xCount = 1;
                }

                if (yCount == 0) {
                    yCount = 1;
                }
            }
        }

        this.xSize = xCount;
        this.ySize = yCount;

        // init lineView
        xChart = new FrequencyChartView(rootView.getContext());
        xChart.setIsLineX(true);
        // clear old views
        if (xLayout != null && xLayout.getChildCount() > 0) {
            xLayout.removeAllViews();
        }
        xLayout.addView(xChart);
        xChart.invalidate();
        // With a size of 0, the chart keeps whatever size FrequencyChartView starts with. Both
        // charts get both sizes, and setIsLineX picks the axis each one draws.
        if (this.xSize > 0) {
            xChart.xSize = this.xSize;
        }
        if (this.ySize > 0) {
            xChart.ySize = this.ySize;
        }

        yChart = new FrequencyChartView(rootView.getContext());
        yChart.setIsLineX(false);
        // clear old views
        if (yLayout != null && yLayout.getChildCount() > 0) {
            yLayout.removeAllViews();
        }
        yLayout.addView(yChart);
        yChart.invalidate();
        if (this.xSize > 0) {
            yChart.xSize = this.xSize;
        }
        if (this.ySize > 0) {
            yChart.ySize = this.ySize;
        }

        cbPower = (CheckBox) rootView.findViewById(R.id.view_power_checkbox);
        // Mirrors the current powerOn flag, so a rebuilt view shows the state the worker is
        // already using.
        cbPower.setChecked(powerOn);
        cbLimitScroll = (CheckBox) rootView.findViewById(R.id.view_limit_scroll_checkbox);
        // The listener is attached later in initListener and reacts only to presses, so this
        // initial check does not call setScrollable.
        cbLimitScroll.setChecked(true);
    }

    /**
     * Fills the header text as "deviceName | firmware | serial | model" and "[X:a * Y:b]".
     * m_parent must be a MainActivity. Nothing is written while its deviceInfo is null.
     */
    public void refreshDeviceInfoToUI(){
        DeviceInfo deviceInfo = ((MainActivity)m_parent).deviceInfo;
        if (deviceInfoText != null && deviceInfo != null) {
            String vendor = deviceInfo.deviceName;
            String fmPN = deviceInfo.firmware + " | " + deviceInfo.serial;
            String devicePN = deviceInfo.model;

            deviceInfoText.setText(vendor + " | " + fmPN + " | " + devicePN);
        }

        if (deviceXyText != null && deviceInfo != null) {
            // These sizes come from the activity's DeviceInfo and can differ from the xSize and
            // ySize that initUI read from the device.
            deviceXyText.setText("[X:" + deviceInfo.xSize + " * Y:" + deviceInfo.ySize + "]");
        }
    }

    public void startRefreshThread(){
        // Starts at most one worker. refreshThread is never cleared, so later calls do nothing;
        // onDestroy stops it.
        if (refreshThread == null) {
            Log.d(TAG, "启动线程刷新数据");
            refreshThread = new Thread(new SignalRefreshTask(SignalCheckFragment.this));
            refreshThread.start();
        }
    }

    private void initCbPowerListener(){
        cbPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed limits this to user touches, so setChecked calls from code never
                // change powerOn. While powerOn is false, the worker zeroes the power arrays
                // instead of reading them.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        powerOn = true;
                        Log.d(TAG, "m_bPower = true");
                    } else {
                        powerOn = false;
                        Log.d(TAG, "m_bPower = false");
                    }
                }
            }
        });
    }

    /**
     * Ticking the box stops the activity's view pager from scrolling, and unticking lets it scroll
     * again. A null pager is skipped, and only presses by the user count.
     */
    private void initCbLimitScrollListener(){
        cbLimitScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        MyViewPager viewPager = ((MainActivity) m_parent).viewPager;
                        if (viewPager != null) {
                            viewPager.setScrollable(false);
                        }
                        Log.d(TAG, "set pagescroll = false");
                    } else {
                        MyViewPager viewPager = ((MainActivity) m_parent).viewPager;
                        if (viewPager != null) {
                            viewPager.setScrollable(true);
                        }
                        Log.d(TAG, "set pagescroll = true");
                    }
                }
            }
        });
    }

    /**
     * Must run after initUI, which binds every view these calls touch; all four buttons share the
     * onClick switch.
     */
    public void initListener(){
        InitButton.setOnClickListener(this);
        StartButton.setOnClickListener(this);
        StopButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        initCbPowerListener();
        initCbLimitScrollListener();
    }

    @SuppressLint("HandlerLeak")
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent after the last signal or power read of a pass succeeds: both charts redraw.
                case 0:
                        if (xChart != null) {
                            xChart.invalidate();
                        }

                        if (yChart != null) {
                            yChart.invalidate();
                        }
                break;
                // Sent after that last read fails: the charts are marked disabled until Start sets
                // them back to false.
                case 1:
                        if (xChart != null) {
                            xChart.disabled = true;
                        }
                        if (yChart != null) {
                            yChart.disabled = true;
                        }

                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The worker sends 0xA2 on its next pass, but only while refreshing is true; until
            // then the request stays pending.
            case R.id.view_btn_signal_init:
                initFlag = true;
                break;
            // Only clears the flag; the worker thread keeps running and idles in its sleep loop.
            case  R.id.view_btn_signal_stop:
                refreshing = false;
                break;
            // Re-enables charts that a failed read disabled, before polling resumes.
            case R.id.view_btn_signal_start:
                if (xChart != null) {
                    xChart.disabled = false;
                }
                if (yChart != null) {
                    yChart.disabled = false;
                }
                refreshing = true;
                break;
            // Turning checking on also sets initFlag, so 0xA2 goes out in the same pass, before
            // the first 0xA6 query. Turning checking off makes the worker hide the result.
            case R.id.view_btn_signal_check:
                checkResultFlag = !checkResultFlag;
                if (checkResultFlag == true) {
                    initFlag = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signalcheck, null);
        // Captured once; later code casts it to MainActivity to reach deviceInfo and viewPager.
        m_parent = getActivity();
        Log.d(TAG, "onCreateView");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initUI performs the 0xA5 transfer, with a 100 ms timeout, on the calling thread before
        // the worker, the listeners and the header text are set up.
        initUI();
        startRefreshThread();
        initListener();
        refreshDeviceInfoToUI();
        Log.d(TAG, "onViewCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker ends at its next sleep; a pass already running finishes first.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

}
