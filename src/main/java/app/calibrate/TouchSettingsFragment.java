/*
 * Shows a touch device's settings screen and writes changes to the device over USB.
 * refreshSettings reads rotation, mirror mode, touch mode with its lock, and serial port mode
 * through DeviceDataHolder, then ticks the matching widgets. User taps reach the listeners
 * installed by setListeners. Each listener builds a 64-byte command, sends it with
 * UsbCommunicator.dataTransfer, checks the reply and reads the value back, then either keeps the
 * new state or rolls the widget back with a toast. The touchMode and touchModeLock fields are
 * shared by reads and writes because each touch-mode command carries both, and bindViews must run
 * before setListeners and refreshSettings.
 */
package app.calibrate;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.TouchTestApplication;

import app.usb.UsbCommunicator;
import fragment.BaseFragment;
import device.DeviceDataHolder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Serves as the shared check-change listener for every rotation, touch-mode and serial-port radio
 * button, while the mirror and lock check boxes get their own anonymous listeners.
 */
public class TouchSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = TouchSettingsFragment.class.getSimpleName();
    public View rootView;

    /**
     * Last touch mode confirmed by the device; it stays -1 until refreshSettings or setTouchMode
     * stores a read-back value, and the lock check box sends whatever it holds.
     */
    public int touchMode = -1;
    /**
     * Last confirmed lock flag, 0 or 1; setTouchMode sends it unchanged next to the new mode, so
     * changing the mode keeps the current lock.
     */
    public int touchModeLock = 0;
    public CheckBox mirrorCheckBox, touchLockCheckBox;
    public RadioButton rotate0RadioButton, rotate90RadioButton, rotate180RadioButton, rotate270RadioButton;
    public RadioButton touchModeMouseButton,touchModeTouchButton,touchModeMTouchButton;
    public RadioButton serialPortMode1Button,serialPortMode2Button,serialPortMode3Button,serialPortMode4Button;
    public SeekBar serialPortSeekBar,usbSeekBar;
    public TextView serialPortWidthText,usbWidthText;
    @Override
    public final View getView() {
        return rootView;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, null);
        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // bindViews has to run first because setListeners dereferences every widget field it
        // fills.
        bindViews();
        setListeners();
    }

    /**
     * 刷新设置信息
     */
    public final void refreshSettings() {
        // Reads each setting from DeviceDataHolder in turn and changes a widget only when the read
        // gives a usable value, so a failed read leaves the current UI state in place.
        Log.e(TAG,"refresh setting data ------------ start");

        //1、 获取旋转方向参数
        int rotateDirectionFromDevice = DeviceDataHolder.getRotateDirectionFromDevice();
        // -99 is the value the code treats as no reading; any other value is passed on, and
        // updateRotateDirectionView ignores values outside 0 to 3.
        if(-99 != rotateDirectionFromDevice){
            updateRotateDirectionView(rotateDirectionFromDevice);
        }
        Log.e(TAG,"getRotateDirectionFromDevice:" + rotateDirectionFromDevice);

        //2、获取镜像模式
        int reverseModeFromDevice = DeviceDataHolder.getReverseModeFromDevice();
        // Only 0 and 1 change the check box; any other value, including -99, leaves it as it is.
        if (reverseModeFromDevice == 0) {
            mirrorCheckBox.setChecked(Boolean.FALSE);//未设置
            Log.d(TAG,"getReverseModeFromDevice: REVERSE_MODE_NORMAL");
        }
        if (1 == reverseModeFromDevice) {
            mirrorCheckBox.setChecked(Boolean.TRUE);//设置
            Log.d(TAG,"getReverseModeFromDevice: REVERSE_MODE_REVERSE");
        }

        //3、获取触摸模式+参数
        int touchModeLockFlag = DeviceDataHolder.getTouchModeLockFromDevice();
        int touchModeFlag = DeviceDataHolder.getTouchModeFromDevice();
        // Mode and lock are applied and cached only when both reads succeed, so this path never
        // pairs a fresh mode with a stale lock.
        if (-99 != touchModeFlag && -99 != touchModeLockFlag) {
            updateTouchModeView(touchModeFlag,touchModeLockFlag);
            touchMode = touchModeFlag;
            touchModeLock = touchModeLockFlag;
        }
        Log.d(TAG,"getTouchModeFromDevice: mode:" + touchModeFlag + " lock:" + touchModeLockFlag);

        //4、获取串口模式
        float errorCodeValue = -99;
        int serialPortModeFlag = DeviceDataHolder.getSerialPortModeFromDevice();
        if(-99 != serialPortModeFlag){
            updateSerialPortView(serialPortModeFlag);
        }
        Log.d(TAG,"getSerialPortWidthFromDevice: "  + serialPortModeFlag);
        // 串口、USB 宽度暂未从设备读取，输出默认值
        Log.d(TAG,"getSerialPortWidthFromDevice: " + errorCodeValue);
        Log.d(TAG,"getUsbPortWidthFromDevice: " + errorCodeValue);
        Log.e(TAG,"refresh setting data ------------ end");

    }

    /**
     * Looks up every widget in rootView and caches it in a field; a missing id leaves the field
     * null, and an id that names another widget type makes the cast throw ClassCastException.
     */
    public final void bindViews() {
        mirrorCheckBox = (CheckBox) rootView.findViewById(R.id.view_checkbox);
        rotate0RadioButton = (RadioButton) rootView.findViewById(R.id.view_rotate_radiobutton_1);
        rotate90RadioButton = (RadioButton) rootView.findViewById(R.id.view_rotate_radiobutton_2);
        rotate180RadioButton = (RadioButton) rootView.findViewById(R.id.view_rotate_radiobutton_3);
        rotate270RadioButton = (RadioButton) rootView.findViewById(R.id.view_rotate_radiobutton_4);

        touchLockCheckBox = (CheckBox) rootView.findViewById(R.id.view_touch_mode_checkbox);
        touchModeMouseButton = (RadioButton) rootView.findViewById(R.id.view_touchmode_radiobutton_1);
        touchModeTouchButton = (RadioButton) rootView.findViewById(R.id.view_touchmode_radiobutton_2);
        touchModeMTouchButton = (RadioButton) rootView.findViewById(R.id.view_touchmode_radiobutton_3);

        serialPortMode1Button = (RadioButton) rootView.findViewById(R.id.view_serial_port_radiobutton_1);
        serialPortMode2Button = (RadioButton) rootView.findViewById(R.id.view_serial_port_radiobutton_2);
        serialPortMode3Button = (RadioButton) rootView.findViewById(R.id.view_serial_port_radiobutton_3);
        serialPortMode4Button = (RadioButton) rootView.findViewById(R.id.view_serial_port_radiobutton_4);

        //------------进度条控件
        serialPortSeekBar = (SeekBar)rootView.findViewById(R.id.view_seekBar_serial_port);
        usbSeekBar = (SeekBar)rootView.findViewById(R.id.view_seekBar_usb);

        //--------TextView 控件
        serialPortWidthText = (TextView)rootView.findViewById(R.id.tv_touch_width_serial_port_value);
        usbWidthText = (TextView)rootView.findViewById(R.id.tv_touch_width_usb_value);
    }

    public final void setListeners() {
        // The mirror check box writes the reverse flag on each user toggle and keeps the new state
        // only after the device accepts the command and the read-back matches.
        mirrorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only while the user is touching the box, so setChecked calls
                // made from refreshSettings do not send a command.
                if(buttonView.isPressed()){
                    // Checked maps to 1 and unchecked to 0, the same values refreshSettings reads
                    // back for this box.
                    int reverseModeFlag = Boolean.TRUE == isChecked ? 1 : 0;
                    int errorCodeValue = -99;
                    // The command is 64 bytes: a three-byte header, the payload at index 5 and
                    // zero padding, the same size as the reply buffer.
                    byte[] buf = new byte[]{(byte) 0xFE, (byte) 0xA7, (byte) 0x05,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0};
                    buf[5] = (byte) reverseModeFlag;
                    byte[] rbuf = new byte[64];
                    // dataTransfer fills rbuf with the reply, and its return code is compared with
                    // 200 below.
                    int ret = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(buf, rbuf, 100);
                    // The write counts as accepted only when dataTransfer returns 200 and the
                    // first three reply bytes match the expected header; everything else becomes
                    // -99.
                    if (200 == ret && rbuf[0] == (byte) 0xFE && rbuf[1] == (byte) 0xA7 && rbuf[2] == (byte) 0x85) {
                        ret = 200;
                    }else{
                        ret = errorCodeValue;
                    }
                    if(200 == ret){
                        Log.d(TAG,"设置镜像模式成功：" + "ischecked :" + isChecked);
                        // 判断是否得到需要设置的模式
                        int reverseModeFromDevice = DeviceDataHolder.getReverseModeFromDevice();
                        Log.d(TAG,"检查镜像模式：" + reverseModeFromDevice);
                        if(reverseModeFromDevice == (isChecked ? 1 : 0)){
                            return;//设置成功
                        }
                    }
                    Log.d(TAG,"设置镜像模式失败");
                    // On any failure the pressed box goes back to its previous state and a toast is
                    // shown.
                    buttonView.setChecked(!isChecked);//设置失败反向操作
                    Toast.makeText(getActivity(), getString(R.string.page_settings_set_mirror_failed_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // All eleven radio buttons share onCheckedChanged, which tells them apart by view id.
        rotate0RadioButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        rotate90RadioButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        rotate180RadioButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        rotate270RadioButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        touchModeMouseButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        touchModeTouchButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        touchModeMTouchButton.setOnCheckedChangeListener(TouchSettingsFragment.this);
        serialPortMode1Button.setOnCheckedChangeListener(TouchSettingsFragment.this);
        serialPortMode2Button.setOnCheckedChangeListener(TouchSettingsFragment.this);
        serialPortMode3Button.setOnCheckedChangeListener(TouchSettingsFragment.this);
        serialPortMode4Button.setOnCheckedChangeListener(TouchSettingsFragment.this);

        // The lock check box sends the cached touchMode together with the new lock flag in one
        // command, so the mode byte is whatever the touchMode field holds, -1 if nothing has been
        // stored yet.
        touchLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    int iTouchMode = touchMode;
                    int iTouchModeLock = Boolean.TRUE == isChecked ? 1 : 0;

                    //CMD_SET_TOCUH_MODE  0xA4
                    byte[] buf = new byte[]{(byte) 0xFE, (byte) 0xA4, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0};
                    // buf[5] carries the mode and buf[6] the lock, the same layout setTouchMode
                    // uses.
                    buf[5] = (byte) iTouchMode;
                    buf[6] = (byte) iTouchModeLock;

                    byte[] rbuf = new byte[64];
                    int ret = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(buf, rbuf, 100);
                    if (200 == ret && rbuf[0] == (byte) 0xFE && rbuf[1] == (byte) 0xA4 && rbuf[2] == (byte) 0x80) {
                        ret = 200;
                    }
                    if (200 == ret) {
                        Log.d(TAG,"设置锁定触摸模式成功：" + "isChecked: " + isChecked + " iTouchMode" +  touchMode);
                        // 判断是否得到需要设置的模式
                        int touchModeLocFlag = DeviceDataHolder.getTouchModeLockFromDevice();
                        Log.d(TAG,"检查锁定触摸模式：" + touchModeLocFlag);
                        if (touchModeLocFlag == (isChecked ? 1 : 0)) {
                            // 设置成功,保存当前状态
                            touchModeLock = Boolean.TRUE == isChecked ? 1 : 0;
                            return;
                        }
                    }
                    Log.d(TAG,"修改锁定模式失败");
                    // On failure the box is flipped back and touchModeLock keeps its old value.
                    buttonView.setChecked(!isChecked);
                    Toast.makeText(getActivity(), getString(R.string.page_settings_set_touch_mode_lock_failed_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });


        //--------------------------------进度条设置-------------------------------
        serialPortSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //手指移动时更新
                float tempProgress = (float)seekBar.getProgress()/10;
                DecimalFormat decimalFormat=new DecimalFormat("0.0");
                String str = decimalFormat.format(tempProgress);
                serialPortWidthText.setText(str);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //手指抬起后更新
                float tempProgress = (float)seekBar.getProgress()/10;
                // Locale.ROOT forces a dot as the decimal separator so Float.valueOf can parse the
                // formatted text; with a default locale that uses a comma, as the display path
                // does, parsing would throw NumberFormatException.
                DecimalFormat decimalFormat=new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                Float finalWidth = Float.valueOf(decimalFormat.format(tempProgress));
                // The rounded width is only logged; this listener sends nothing to the device.
                Log.d(TAG,"SerialPortWidth Changed succeed: " + finalWidth);
            }
        });

        // Same tenths scaling and formatting as the serial port bar, applied to the USB width
        // label.
        usbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //手指移动时更新
                float tempProgress = (float)seekBar.getProgress()/10;
                DecimalFormat decimalFormat=new DecimalFormat("0.0");
                String str = decimalFormat.format(tempProgress);
                usbWidthText.setText(str);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //手指抬起后更新
                float tempProgress = (float)seekBar.getProgress()/10;
                DecimalFormat decimalFormat=new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // As with the serial port bar, the value is parsed from Locale.ROOT text and only
                // logged.
                Float finalWidth = Float.valueOf(decimalFormat.format(tempProgress));
                Log.d(TAG,"Usb PortWidth changed succeed: " + finalWidth);
            }
        });
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When a button loses its check nothing is sent; only the button becoming checked triggers
        // a write.
        if(Boolean.FALSE == isChecked){
            return;
        }
        // isPressed separates user taps from setChecked calls made by refreshSettings and the
        // update view methods, which would otherwise send the same command back to the device.
        if(buttonView.isPressed()){
            // Rotation buttons map to 0 to 3, touch-mode buttons to 1 to 3 and serial-port buttons
            // to 0 to 3, the same codes the update view methods switch on.
            switch (buttonView.getId()){
                case R.id.view_rotate_radiobutton_1:
                    setRotateDirection(buttonView,0);
                    break;
                case R.id.view_rotate_radiobutton_2:
                    setRotateDirection(buttonView,1);
                    break;
                case R.id.view_rotate_radiobutton_3:
                    setRotateDirection(buttonView,2);
                    break;
                case R.id.view_rotate_radiobutton_4:
                    setRotateDirection(buttonView,3);
                    break;
                case R.id.view_touchmode_radiobutton_1:
                    setTouchMode(buttonView,1);
                    break;
                case R.id.view_touchmode_radiobutton_2:
                    setTouchMode(buttonView,2);
                    break;
                case R.id.view_touchmode_radiobutton_3:
                    setTouchMode(buttonView, 3);
                    break;
                case R.id.view_serial_port_radiobutton_1:
                    setSerialPortMode(buttonView, 0);
                    break;
                case R.id.view_serial_port_radiobutton_2:
                    setSerialPortMode(buttonView, 1);
                    break;
                case R.id.view_serial_port_radiobutton_3:
                    setSerialPortMode(buttonView, 2);
                    break;
                case R.id.view_serial_port_radiobutton_4:
                    setSerialPortMode(buttonView, 3);
                    break;
                default:
            }
        }
    }

    /**
     * 设置串口模式，并确认
     */
    public final void setSerialPortMode(CompoundButton compoundButton, int serialPortMode) {
        // Writes the serial port mode (0 to 3) and confirms it by reading it back. Only a matching
        // read-back updates the buttons; otherwise the pressed button is unchecked.
        // 设置串口模式CMD
        byte[] buf = new byte[]{(byte)0xFE, (byte)0xA4, 0x16,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00};
        buf[5] = (byte) serialPortMode;
        byte[] rbuf = new byte[64];
        int ret = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(buf, rbuf, 100);
        // A non-200 status or an unexpected reply header becomes -99, and that code is what the
        // failure toast shows.
        if (200 == ret && rbuf[0] == (byte)0xFE && rbuf[1] == (byte)0xA4 && rbuf[2] == (byte)0x96) {
            ret = 200;
        }else{
            ret = -99;
        }
        if(200 == ret){
            String modeString = compoundButton.getText().toString();
            Log.d(TAG, "修改串口模式成功:" + modeString);
            // The read-back decides success: -99 or a different mode falls through to the failure
            // path even though the write was accepted.
            int serialPortModeFlag = DeviceDataHolder.getSerialPortModeFromDevice();
            Log.d(TAG,"确认串口模式:" + serialPortModeFlag);
            if(-99 != serialPortModeFlag){
                if(serialPortMode == serialPortModeFlag){//设置成功
                    updateSerialPortView(serialPortMode);
                    return;
                }
            }
        }
        Log.e(TAG, "设置串口模式失败:" + ret);
        // Only the pressed button is unchecked; no other button is changed here.
        compoundButton.setChecked(false);
        Toast.makeText(getContext(),  getString(R.string.page_settings_set_serial_port_mode_failed_toast) + "："+ ret, Toast.LENGTH_SHORT).show();
    }
    /**
     * 更新界面
     */
    public final void updateSerialPortView(int serialPortMode){
        // Ticks exactly one of the four buttons for modes 0 to 3 and clears the other three; any
        // other value changes nothing.
        switch (serialPortMode){
            case 0:
                serialPortMode1Button.setChecked(true);
                serialPortMode2Button.setChecked(false);
                serialPortMode3Button.setChecked(false);
                serialPortMode4Button.setChecked(false);
                break;
            case 1:
                serialPortMode1Button.setChecked(false);
                serialPortMode2Button.setChecked(true);
                serialPortMode3Button.setChecked(false);
                serialPortMode4Button.setChecked(false);
                break;
            case 2:
                serialPortMode1Button.setChecked(false);
                serialPortMode2Button.setChecked(false);
                serialPortMode3Button.setChecked(true);
                serialPortMode4Button.setChecked(false);
                break;
            case 3:
                serialPortMode1Button.setChecked(false);
                serialPortMode2Button.setChecked(false);
                serialPortMode3Button.setChecked(false);
                serialPortMode4Button.setChecked(true);
                break;
        }
    }
    /**
     * 设置触摸参数，并确认
     */
    public final void setTouchMode(CompoundButton compoundButton, int touchMode) {
        // CMD_SET_TOCUH_MODE
        int iTouchMode = touchMode;
        // The lock comes from the cached field so a mode change resends the current lock; the
        // parameter touchMode shadows the field, which is why the field is written as
        // this.touchMode below.
        int iTouchModeLock = touchModeLock;
        int errorCodeValue = -99;

        //CMD_SET_TOCUH_MODE  0xA4
        byte[] buf = new byte[]{(byte)0xFE, (byte)0xA4, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00};
        buf[5] = (byte) iTouchMode;
        buf[6] = (byte) iTouchModeLock;

        byte[] rbuf = new byte[64];
        int ret = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(buf, rbuf, 100);
        // A non-200 status or an unexpected reply header becomes -99, which is appended to the
        // failure toast.
        if (200 == ret && rbuf[0] == (byte)0xFE && rbuf[1] == (byte)0xA4 && rbuf[2] == (byte)0x80) {
            ret = 200;
        }else{
            ret = errorCodeValue;
        }
        if(200 == ret){
            // 检查触摸模式对比
            Log.d(TAG, "设置触摸模式成功："
                    + "touchModeLock :" + touchModeLock
                    + " touchModeFlag:" + touchMode);
            // Both values are read back, and success needs mode and lock to equal what was sent;
            // e.g. pressing the touch button with lock 1 cached sends mode 2 and lock 1 and
            // succeeds only if the reads return 2 and 1.
            int touchModeFlag = DeviceDataHolder.getTouchModeFromDevice();
            int touchModeLockFlag = DeviceDataHolder.getTouchModeLockFromDevice();
            Log.d(TAG,"确认触摸模式：" + touchModeFlag);
            // A -99 read of either the mode or the lock falls through to the failure path below.
            if(-99 == touchModeFlag){
                //Nothing to do.外面已处理
            }else{
                if(touchMode == touchModeFlag ){
                    if(errorCodeValue == touchModeLockFlag){
                        //nothing to do            //外面已处理
                    }else{
                        if(iTouchModeLock == touchModeLockFlag){
                            //设置成功，屏幕变化
                            //update screen
                            updateTouchModeView(touchModeFlag,touchModeLockFlag);
                            // Cached only after confirmation, so a failed attempt keeps the
                            // previous mode for later lock writes.
                            this.touchMode = touchModeFlag;
                            this.touchModeLock = touchModeLockFlag;
                            return;
                        }
                    }
                }
            }
        }
        Log.e(TAG, "设置触摸模式失败:" + ret);
        compoundButton.setChecked(false);
        Toast.makeText(getContext(), getString(R.string.page_settings_set_touch_mode_lock_failed_toast) + "："+ ret, Toast.LENGTH_SHORT).show();
    }
    /**
     * 更新界面
     */
    public final void updateTouchModeView(int touchModeFlag, int touchModeLockFlag) {
        // Ticks one of three buttons for modes 1 to 3 and leaves them alone for other values; the
        // lock is handled separately below.
        switch (touchModeFlag){
            case 1:
                touchModeMouseButton.setChecked(true);
                touchModeTouchButton.setChecked(false);
                touchModeMTouchButton.setChecked(false);
                Log.d(TAG,"UpdateTouchModeView: " + "TOUCH_MODE_MOUSE");
                break;
            case 2:
                touchModeMouseButton.setChecked(false);
                touchModeTouchButton.setChecked(true);
                touchModeMTouchButton.setChecked(false);
                Log.d(TAG,"UpdateTouchModeView: " +"TOUCH_MODE_TOUCH");
                break;
            case 3:
                touchModeMouseButton.setChecked(false);
                touchModeTouchButton.setChecked(false);
                touchModeMTouchButton.setChecked(true);
                Log.d(TAG,"UpdateTouchModeView: " +"TOUCH_MODE_MTOUCH");
                break;
        }

        // Besides the check box, the cached touchModeLock is updated for 0 and 1, so a later
        // setTouchMode sends the lock shown on screen; other values change neither.
        if(1 == touchModeLockFlag ){
            touchLockCheckBox.setChecked(true);
            touchModeLock = 1;
        }
        if(0 == touchModeLockFlag ){
            touchLockCheckBox.setChecked(false);
            touchModeLock = 0;
        }
    }

    /**
     * 设置顺时针旋转参数，并确认
     * 0度，设备取0
     * 90度，设备取1
     * 180度，设备取2
     * 270度，设备取3，即逆时针旋转90度
     */
    public final void setRotateDirection(CompoundButton compoundButton, int direction) {

        // The direction is 0 to 3, so the byte cast at buf[5] never truncates.
        // 设备CMD
        byte[] buf = new byte[]{(byte)0xFE, (byte)0xA7, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00};
        buf[5] = (byte) direction;
        byte[] rbuf = new byte[64];
        int ret = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(buf, rbuf, 100);
        if (200 == ret && rbuf[0] == (byte)0xFE && rbuf[1] == (byte)0xA7 && rbuf[2] == (byte)0x80) {
            ret = 200;
        }
        if(200 == ret){
            String directionString = compoundButton.getText().toString();
            Log.d(TAG, "修改旋转方向成功:" + directionString);
            // Success is decided by reading the direction back: it must not be -99 and must equal
            // the requested one, e.g. pressing the 180 button sends 2 and needs a read of 2.
            int rotateDirectionFromDevice = DeviceDataHolder.getRotateDirectionFromDevice();
            Log.d(TAG,"确认旋转方向:" + rotateDirectionFromDevice);
            if(-99 != rotateDirectionFromDevice){
                if(direction == rotateDirectionFromDevice){//设置成功
                    updateRotateDirectionView(direction);
                    return;
                }
            }
        }
        Log.e(TAG, "设置旋转方向失败:" + ret);
        // On failure the returned status is shown in the toast, and only the pressed button is
        // unchecked.
        compoundButton.setChecked(false);
        Toast.makeText(getActivity(),  getString(R.string.page_settings_set_rotate_direction_failed_toast) + "："+ ret, Toast.LENGTH_SHORT).show();
    }
    /*
     * 更新界面
     */
    public final void updateRotateDirectionView(int rotateDirectionFromDevice) {
        // Maps device codes 0 to 3 to the 0, 90, 180 and 270 degree buttons, ticking one and
        // clearing the rest; both refreshSettings and setRotateDirection call it, and other codes
        // change nothing.
        switch (rotateDirectionFromDevice) {
            case 0://0度
                rotate0RadioButton.setChecked(true);
                rotate90RadioButton.setChecked(false);
                rotate180RadioButton.setChecked(false);
                rotate270RadioButton.setChecked(false);
                Log.d(TAG, "getRotateDirectionFromDevice: " + "DIRECTION_0");
                break;
            case 1:
                rotate0RadioButton.setChecked(false);
                rotate90RadioButton.setChecked(true);
                rotate180RadioButton.setChecked(false);
                rotate270RadioButton.setChecked(false);
                Log.d(TAG, "getRotateDirectionFromDevice: " + "DIRECTION_90");
                break;
            case 2:
                rotate0RadioButton.setChecked(false);
                rotate90RadioButton.setChecked(false);
                rotate180RadioButton.setChecked(true);
                rotate270RadioButton.setChecked(false);
                Log.d(TAG, "getRotateDirectionFromDevice: " + "DIRECTION_180");
                break;
            case 3:
                rotate0RadioButton.setChecked(false);
                rotate90RadioButton.setChecked(false);
                rotate180RadioButton.setChecked(false);
                rotate270RadioButton.setChecked(true);
                Log.d(TAG, "getRotateDirectionFromDevice: " + "DIRECTION_270");
                break;
        }
    }
}
