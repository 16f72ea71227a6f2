/*
 * Runs a calibration screen. Four radio buttons pick a direction, eight in/out buttons move one of
 * four calibration values (D, E, F, G) by 3, and two buttons send fixed reset and keep commands
 * over USB. Every value change goes through adjustCalibrationData: it edits the CalibrateData from
 * DeviceDataHolder, shows it as D-E-F-G and sends all four values in a 64-byte command.
 * refreshCalibrateData reloads the values and the operating mode. mMode and mDirection together
 * decide which value a button moves. bindViews needs mView from onCreateView, and
 * refreshCalibrateData needs the views already bound.
 */
package app.calibrate;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import bitstream.CalibrateData;
import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.TouchTestApplication;
import com.melveren.jrttouchtest.views.LongClickView;
import device.DeviceDataHolder;
import fragment.BaseFragment;
import app.usb.UsbCommunicator;
import util.DigitFormatter;

/**
 * @Title: EquipmentCalibrateFragment
 * @Description: 校准界面
 */
public class EquipmentCalibrateFragment extends BaseFragment implements OnClickListener  {
    public static final String TAG = EquipmentCalibrateFragment.class.getSimpleName();
    public View mView;

    /** 按钮4个方向 */
    public RadioButton mTopBt, mBottomBt, mRightBt, mLeftBt;
    /** 完成 and 重置 按钮 */
    public Button mFinishBt, mResetBT;
    public TextView mTvValue;
    public int mStepSize = 1;

    /** 操作模式，刷新时从设备读取 */
    public int mMode = 0;

    /**
     * Direction codes 0 to 3. onClick passes the same numbers to selectDirection, which checks the
     * matching radio button.
     */
    private static final int TOP_DIRECTION = 0;
    private static final int BOTTOM_DIRECTION = 1;
    private static final int LEFT_DIRECTION = 2;
    private static final int RIGHT_DIRECTION = 3;

    /**
     * Starts at top, so until a radio button is tapped the in/out buttons follow the TOP column of
     * onClick.
     */
    public int mDirection = TOP_DIRECTION;
    public LongClickView mLongClickView;

    /**
     * Made when the fragment is constructed, and bound to the Looper of the constructing thread.
     */
    public Handler mHandler = new Handler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView keeps the inflated root; bindViews, refreshCalibrateData and getView all read from
        // it.
        mView = inflater.inflate(R.layout.fragment_equipment_calibrate, null);

        Log.d(TAG, "onCreateView");
        return mView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so mView is already set when bindViews looks up its children.
        this.bindViews();
        Log.d(TAG, "onViewCreated");
    }

    /**
     * Looks up every control in mView and routes all fourteen click sources (eight in/out buttons,
     * reset, finish and four radio buttons) to this fragment's onClick.
     */
    public final void bindViews() {
        Button topOutBt = (Button) mView.findViewById(R.id.btn_top_out);
        Button bottomOutBt = (Button) mView.findViewById(R.id.btn_bottom_out);
        Button leftOutBt = (Button) mView.findViewById(R.id.btn_left_out);
        Button rightOutBt = (Button) mView.findViewById(R.id.btn_right_out);

        Button topInBt = (Button) mView.findViewById(R.id.btn_top_in);
        Button bottomInBt = (Button) mView.findViewById(R.id.btn_bottom_in);
        Button leftInBt = (Button) mView.findViewById(R.id.btn_left_in);
        Button rightInBt = (Button) mView.findViewById(R.id.btn_right_in);

        mTopBt = (RadioButton) mView.findViewById(R.id.view_direction_radiobutton_1);
        mBottomBt = (RadioButton) mView.findViewById(R.id.view_direction_radiobutton_2);
        mLeftBt = (RadioButton) mView.findViewById(R.id.view_direction_radiobutton_3);
        mRightBt = (RadioButton) mView.findViewById(R.id.view_direction_radiobutton_4);

        mFinishBt = (Button) mView.findViewById(R.id.btn_finish_adjust);
        mResetBT = (Button) mView.findViewById(R.id.btn_reset);

        mTvValue = (TextView) mView.findViewById(R.id.tv_value);
        mLongClickView = (LongClickView) mView.findViewById(R.id.long_click_view);

        topOutBt.setOnClickListener(this);
        bottomOutBt.setOnClickListener(this);
        leftOutBt.setOnClickListener(this);
        rightOutBt.setOnClickListener(this);
        topInBt.setOnClickListener(this);
        bottomInBt.setOnClickListener(this);
        leftInBt.setOnClickListener(this);
        rightInBt.setOnClickListener(this);
        mFinishBt.setOnClickListener(this);
        mResetBT.setOnClickListener(this);

        mTopBt.setOnClickListener(this);
        mBottomBt.setOnClickListener(this);
        mLeftBt.setOnClickListener(this);
        mRightBt.setOnClickListener(this);

        // The callback only holds a reference to this fragment.
        mLongClickView.setMyClickListener(new LongPressCallback(this));
    }

    @Override
    public final void onClick(View v) {
        // Dispatches by view id. Reset and finish send fixed commands and radio buttons set
        // mDirection. Each in/out button picks one nudge from mDirection, and the left and right
        // buttons also use mMode.
        switch (v.getId()) {
        case R.id.btn_reset:
            {
                byte[] resp = new byte[64];

                // Fixed 64-byte command, the same length as the response buffer; it carries no
                // calibration values.
                byte[] cmd = new byte[] { (byte) 0xfe, (byte) 0xa1, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00 };

                // Only a dataTransfer return of 200 counts as success. On success the values are
                // read again through refreshCalibrateData, so the display shows the state after
                // the reset.
                if (200 == UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(cmd, resp, 100)) {
                    Toast.makeText(this.getActivity(),
                            this.getResources().getString(R.string.page_equipment_calibrate_reset_succeed),
                            Toast.LENGTH_SHORT).show();

                    refreshCalibrateData();
                } else {
                    Toast.makeText(this.getActivity(),
                            this.getResources().getString(R.string.page_equipment_calibrate_reset_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }

            break;

        case R.id.btn_finish_adjust:
            {
                byte[] resp = new byte[64];
                // Fixed 64-byte command that differs from the reset command only in its third and
                // fourth bytes and carries no values.
                byte[] cmd = new byte[] { (byte) 0xfe, (byte) 0xa1, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, };

                // Success is judged as for reset, but the display is not refreshed afterwards.
                if (200 == UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(cmd, resp, 100)) {
                    Toast.makeText(this.getActivity(),
                            this.getResources().getString(R.string.page_equipment_calibrate_keep_succeed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.getActivity(),
                            this.getResources().getString(R.string.page_equipment_calibrate_keep_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;

        case R.id.view_direction_radiobutton_1:
            // mDirection drives the in/out mapping below, and selectDirection keeps exactly one
            // radio button checked for the same code.
            mDirection = TOP_DIRECTION;
            selectDirection(0);
            break;

        case R.id.view_direction_radiobutton_2:
            mDirection = BOTTOM_DIRECTION;
            selectDirection(1);
            break;

        case R.id.view_direction_radiobutton_3:
            mDirection = LEFT_DIRECTION;
            selectDirection(2);
            break;

        case R.id.view_direction_radiobutton_4:
            mDirection = RIGHT_DIRECTION;
            selectDirection(3);
            break;

        case R.id.btn_top_in:
            // For the top and bottom buttons each direction moves one value, and in and out are
            // opposites. For example, with BOTTOM chosen, top-in calls nudgeMinusD and top-out
            // calls nudgePlusD.
            switch (mDirection) {
            case TOP_DIRECTION:
                nudgeMinusE();
                break;

            case BOTTOM_DIRECTION:
                nudgeMinusD();
                break;

            case LEFT_DIRECTION:
                nudgePlusG();
                break;

            case RIGHT_DIRECTION:
                nudgePlusF();
                break;
            }

            break;

        case R.id.btn_top_out:
            switch (mDirection) {
            case TOP_DIRECTION:
                nudgePlusE();
                break;

            case BOTTOM_DIRECTION:
                nudgePlusD();
                break;

            case LEFT_DIRECTION:
                nudgeMinusG();
                break;

            case RIGHT_DIRECTION:
                nudgeMinusF();
                break;
            }

            break;

        case R.id.btn_bottom_in:
            // For TOP, bottom-in raises G by 3 and bottom-out lowers it by 3; the value each
            // direction moves here differs from the top buttons' column.
            switch (mDirection) {
            case TOP_DIRECTION:
                nudgePlusG();
                break;

            case BOTTOM_DIRECTION:
                nudgePlusF();
                break;

            case LEFT_DIRECTION:
                nudgeMinusE();
                break;

            case RIGHT_DIRECTION:
                nudgeMinusD();
                break;
            }

            break;

        case R.id.btn_bottom_out:
            switch (mDirection) {
            case TOP_DIRECTION:
                nudgeMinusG();
                break;

            case BOTTOM_DIRECTION:
                nudgeMinusF();
                break;

            case LEFT_DIRECTION:
                nudgePlusE();
                break;

            case RIGHT_DIRECTION:
                nudgePlusD();
                break;
            }

            break;

        case R.id.btn_left_in:
            switch (mDirection) {
            case TOP_DIRECTION:

                // With mMode 1 the left and right buttons swap roles. Here left-in raises F, which
                // is what right-in does for TOP in the other mode, and the same swap holds for
                // every direction and for the out buttons.
                if (mMode == 1) {
                    nudgePlusF();
                } else {
                    nudgeMinusD();
                }

                break;

            case BOTTOM_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusE();
                } else {
                    nudgePlusG();
                }

                break;

            case LEFT_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusD();
                } else {
                    nudgePlusF();
                }

                break;

            case RIGHT_DIRECTION:
                if (mMode == 1) {
                    nudgePlusG();
                } else {
                    nudgeMinusE();
                }

                break;
            }

            break;

        case R.id.btn_left_out:
            switch (mDirection) {
            case TOP_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusF();
                } else {
                    nudgePlusD();
                }

                break;

            case BOTTOM_DIRECTION:
                if (mMode == 1) {
                    nudgePlusE();
                } else {
                    nudgeMinusG();
                }

                break;

            case LEFT_DIRECTION:
                if (mMode == 1) {
                    nudgePlusD();
                } else {
                    nudgeMinusF();
                }

                break;

            case RIGHT_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusG();
                } else {
                    nudgePlusE();
                }

                break;
            }

            break;

        case R.id.btn_right_in:
            switch (mDirection) {
            case TOP_DIRECTION:
                // Mirror of the left-in mapping. mMode stays 0 until refreshCalibrateData first
                // reads the mode, so the else branches apply before that.
                if (mMode == 1) {
                    nudgeMinusD();
                } else {
                    nudgePlusF();
                }

                break;

            case BOTTOM_DIRECTION:
                if (mMode == 1) {
                    nudgePlusG();
                } else {
                    nudgeMinusE();
                }

                break;

            case LEFT_DIRECTION:
                if (mMode == 1) {
                    nudgePlusF();
                } else {
                    nudgeMinusD();
                }

                break;

            case RIGHT_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusE();
                } else {
                    nudgePlusG();
                }

                break;
            }

            break;

        case R.id.btn_right_out:
            switch (mDirection) {
            case TOP_DIRECTION:

                if (mMode == 1) {
                    nudgePlusD();
                } else {
                    nudgeMinusF();
                }

                break;

            case BOTTOM_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusG();
                } else {
                    nudgePlusE();
                }

                break;

            case LEFT_DIRECTION:
                if (mMode == 1) {
                    nudgeMinusF();
                } else {
                    nudgePlusD();
                }

                break;

            case RIGHT_DIRECTION:
                if (mMode == 1) {
                    nudgePlusE();
                } else {
                    nudgeMinusG();
                }

                break;
            }

            break;

        default:
            break;
        }

    }

    /**
     * Checks only the radio button for flag 0 to 3 and clears the other three; any other flag
     * leaves all four unchanged. The buttons must be bound by bindViews first.
     */
    public final void selectDirection(int flag) {
        switch (flag) {
        case 0:
            mTopBt.setChecked(true);
            mBottomBt.setChecked(false);
            mLeftBt.setChecked(false);
            mRightBt.setChecked(false);

            break;

        case 1:
            mTopBt.setChecked(false);
            mBottomBt.setChecked(true);
            mLeftBt.setChecked(false);
            mRightBt.setChecked(false);
            break;

        case 2:
            mTopBt.setChecked(false);
            mBottomBt.setChecked(false);
            mLeftBt.setChecked(true);
            mRightBt.setChecked(false);
            break;

        case 3:
            mTopBt.setChecked(false);
            mBottomBt.setChecked(false);
            mLeftBt.setChecked(false);
            mRightBt.setChecked(true);
            break;

        default:
            break;
        }
    }

    /**
     * Each nudge moves one value by a fixed 3. adjustCalibrationData takes its deltas in D, F, E,
     * G order, so F is the second argument and E the third.
     */
    public final void nudgePlusD() {
        adjustCalibrationData(3, 0, 0, 0);
    }

    public final void nudgeMinusD() {
        adjustCalibrationData(-3, 0, 0, 0);
    }

    public final void nudgePlusF() {
        adjustCalibrationData(0, 3, 0, 0);
    }

    public final void nudgeMinusF() {
        adjustCalibrationData(0, -3, 0, 0);
    }

    public final void nudgePlusE() {
        adjustCalibrationData(0, 0, 3, 0);
    }

    public final void nudgeMinusE() {
        adjustCalibrationData(0, 0, -3, 0);
    }

    public final void nudgePlusG() {
        adjustCalibrationData(0, 0, 0, 3);
    }

    public final void nudgeMinusG() {
        adjustCalibrationData(0, 0, 0, -3);
    }

    /**
     * Returns without change or send unless the held data's nStatus is 200. Otherwise it adds the
     * deltas to the fields of the object DeviceDataHolder returns, shows them as D-E-F-G through
     * DigitFormatter with argument 3, and sends all four values.
     */
    public final void adjustCalibrationData(int dDelta, int fDelta, int eDelta, int gDelta) {
        CalibrateData data = DeviceDataHolder.getCalibrateData();
        if (data.nStatus != 200) {
            return;
        }

        // 按 D/F/E/G 顺序更新
        data.a5cDataD += dDelta;
        data.a5cDataF += fDelta;
        data.a5cDataE += eDelta;
        data.a5cDataG += gDelta;

        String d = DigitFormatter.format(data.a5cDataD, 3) + "-" + DigitFormatter.format(data.a5cDataE, 3)
                + "-" + DigitFormatter.format(data.a5cDataF, 3) + "-" + DigitFormatter.format(data.a5cDataG, 3);

        // mTvValue is null until bindViews runs. In that case the text is only logged, but the
        // command below is still sent.
        if (mTvValue != null) {
            mTvValue.setText(d);
        } else {
            Log.e(TAG, "mTvValue:null data:" + d);
        }

        // 发回设备
        byte[] cmd = new byte[] { (byte) 0xfe, (byte) 0xa1,
                0x01,
                0x01,
                0x00, 0x00,
                (byte) (data.a5cDataD >> 8 & 0xff), (byte) (data.a5cDataD & 0xff), // D
                (byte) (data.a5cDataE >> 8 & 0xff), (byte) (data.a5cDataE & 0xff), // E
                (byte) (data.a5cDataF >> 8 & 0xff), (byte) (data.a5cDataF & 0xff), // F
                (byte) (data.a5cDataE >> 8 & 0xff), (byte) (data.a5cDataE & 0xff), // E again
                (byte) (data.a5cDataF >> 8 & 0xff), (byte) (data.a5cDataF & 0xff), // F again
                (byte) (data.a5cDataG >> 8 & 0xff), (byte) (data.a5cDataG & 0xff), // G
                (byte) (data.a5cDataD >> 8 & 0xff), (byte) (data.a5cDataD & 0xff), // D again
                (byte) (data.a5cDataG >> 8 & 0xff), (byte) (data.a5cDataG & 0xff), // G again
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00 };

        // The command above packs each value as two bytes, high byte first, so only the low 16
        // bits are sent. For example, D = 300 gives 300 >> 8 = 1 and 300 & 0xff = 44, the bytes
        // 0x01 0x2C.
        byte[] resp = new byte[64];
        // The return value of dataTransfer is not read. The changed fields and the shown text stay
        // as they are whatever the transfer returns.
        UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(cmd, resp, 100);
    }

    public final void refreshCalibrateData() {
        Log.e(TAG, "refresh equipment data ------------ start");
        // mMode is read again on every call, so the left/right mapping in onClick follows the mode
        // last read here.
        mMode = DeviceDataHolder.getOperateMode();
        CalibrateData data = DeviceDataHolder.getCalibrateData();

        if (data.nStatus != 200) {
            // mTvValue is used without a null check here, so this must run after bindViews.
            mTvValue.setText("caldata err!!");
            Log.d(TAG, "getCalibrateData : failed");
        } else {
            // 拼接顺序：D, E, F, G
            String dataStr = DigitFormatter.format(data.a5cDataD, 3) + "-"
                    + DigitFormatter.format(data.a5cDataE, 3) + "-"
                    + DigitFormatter.format(data.a5cDataF, 3) + "-"
                    + DigitFormatter.format(data.a5cDataG, 3);
            Log.d(TAG, "getCalibrateData :" + dataStr);
            // tv_value is looked up again from mView into a local that hides the field, so the
            // field itself is not reassigned.
            TextView mTvValue = (TextView) mView.findViewById(R.id.tv_value);
            mTvValue.setText(dataStr);
            mTvValue.setVisibility(View.VISIBLE);
            // DeviceDataHolder is notified of a read only on success, after the values are shown.
            DeviceDataHolder.onCalibrateDataRead();
        }
        Log.e(TAG, "refresh equipment data ------------ end");
    }

	@Override
	public final View getView() {
		// Returns the root that onCreateView stored in mView.
		return mView;
	}
}
