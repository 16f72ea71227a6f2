/*
 * Connects the app to the touch frame over USB and shows what the link reports. When its view is
 * created it takes the shared UsbCommunicator and installs one CommunicationCallback as both its
 * listener and its uiHost, so USB events come back to showEvent. It then connects at once, and the
 * connect button repeats that. Each connect swaps in a fresh broadcast receiver before asking the
 * communicator to connect. showEvent writes the event text; on success it reads the device
 * information into the activity and the status view, and on the failure and unplug events it
 * clears them.
 */
package app.calibrate;

import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import app.usb.UsbCommunicator;
import app.usb.UsbEventReceiver;
import bitstream.DeviceInfo;
import device.DeviceDataHolder;
import fragment.BaseFragment;

/**
 * Page 0: joins the app to the USB link, connects to the touch frame and shows each USB event and
 * the device's information.
 */
public class ConnectionFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ConnectionFragment.class.getSimpleName();
    public MainActivity activity;
    public UsbCommunicator communicator;
    public CommunicationCallback callback;
    public TextView eventText;
    public TextView deviceInfoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast ties this page to MainActivity; showEvent needs its connectStatusView and
        // deviceInfo.
        activity = (MainActivity) getActivity();
        eventText = view.findViewById(R.id.view_tv_usb_event);
        deviceInfoText = view.findViewById(R.id.view_tv_device_info);
        view.findViewById(R.id.view_btn_connect).setOnClickListener(this);
        communicator = UsbCommunicator.getInstance(getContext());
        callback = new CommunicationCallback(this);
        // Set before connect() runs, so the events that connect causes reach showEvent.
        communicator.listener = callback;
        communicator.uiHost = callback;
        connect();
    }

    @Override
    public void onClick(View v) {
        connect();
    }

    /**
     * Registers a new UsbEventReceiver in place of the old one, which UsbCommunicator unregisters
     * once no touch frame is attached, then connects.
     */
    public void connect() {
        // unregisterReceiver throws for a receiver that is no longer registered, for example one
        // the communicator already dropped; that failure is ignored and a new receiver is
        // registered anyway.
        try {
            if (communicator.receiver != null) {
                communicator.context.unregisterReceiver(communicator.receiver);
            }
        } catch (Exception ignored) {
        }
        communicator.receiver = new UsbEventReceiver();
        // The receiver reports to the communicator, not to this page; the page hears of it only
        // through the callback.
        communicator.receiver.listener = communicator;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melveren.jrttouchtest.usb.USB_PERMISSION");
        filter.addAction("com.melveren.jrttouchtest.usb.USB_DISK_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from the app itself and the system, which
        // covers both the app's permission actions and the system's attach and detach actions.
        ContextCompat.registerReceiver(communicator.context, communicator.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        communicator.connectDevices();
    }

    public void showEvent(int event, String text) {
        Log.d(TAG, "usb event " + event + ": " + text);
        eventText.setText(text);
        switch (event) {
            // 101 is success: the information is read from the device again here. Null, returned
            // when any part fails, marks the link as down and shows the init-failure text.
            case 101:
                DeviceInfo info = DeviceDataHolder.getDeviceInfo();
                activity.deviceInfo = info;
                activity.connectStatusView.setSelected(info != null);
                deviceInfoText.setText(info == null ? getString(R.string.usb_device_app_init_failed)
                        : getString(R.string.page_connect_device_info, info.deviceName, info.firmware, info.serial,
                        info.model, info.xSize, info.ySize, info.voltage, info.temperature));
                break;
            // 401 to 405 are init failure, a connect request and the three unplug events; each
            // marks the link down and clears the old information.
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
                activity.connectStatusView.setSelected(false);
                deviceInfoText.setText("");
                break;
            default:
                break;
        }
    }
}
