/*
 * Handles USB broadcasts for the shared UsbCommunicator. The app's permission action re-runs
 * connectDevices, and an attach requests permission for the new device if it lacks it. A detach
 * reports to listener: 403 for a device with a mass-storage interface, otherwise 405 for a known
 * vendor or 404 for any other device.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.melveren.jrttouchtest.R;

import device.DeviceDataHolder;

public final class UsbEventReceiver extends BroadcastReceiver {

	public final static String TAG = UsbEventReceiver.class.getSimpleName();

	/**
	 * Must be set before a detach broadcast arrives, since the detach branch calls it directly.
	 */
	public UsbEventListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs whether the user granted or denied, because connectDevices checks hasPermission
		// itself.
		if (intent.getAction().equals("com.melveren.jrttouchtest.usb.USB_PERMISSION")) {
			synchronized (this) {
				UsbCommunicator controller = UsbCommunicator.getInstance(context);
				controller.connectDevices();
			}
		}
		else if (intent.getAction().equals("com.melveren.jrttouchtest.usb.USB_DISK_PERMISSION")) {
			// U盘权限结果无需处理
		}
		if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			Log.d(TAG, "USB设备已插入" + ",是否为U盘 :" + UsbDevices.hasUsbDisk(context));
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			UsbCommunicator controller = UsbCommunicator.getInstance(context);
			if (null == controller.usbManager) {
				Log.e(UsbCommunicator.TAG, "检查U盘设备发生异常");
				return;
			}
			// The request covers any attached device lacking permission, not just disks; its
			// result arrives as the disk action, which is ignored above.
			if (!controller.usbManager.hasPermission(usbDevice)) {
				Log.d(UsbCommunicator.TAG, "disk device vid" + usbDevice.getVendorId() + " pid:" + usbDevice.getProductId());
				PendingIntent
						param = PendingIntent.getBroadcast(controller.context,0, new Intent("com.melveren.jrttouchtest.usb.USB_DISK_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
				controller.usbManager.requestPermission(usbDevice, param);
			}
		}
		if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			Log.d(TAG, "USB设备已断开");
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (usbDevice != null) {
				// 断开的设备是否带有大容量存储接口
				boolean isUsbDisk = false;
				for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
					if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
						isUsbDisk = true;
						break;
					}
				}
				if (isUsbDisk) {

					listener.onUsbEvent(403, context.getString(R.string.usb_device_udisk_unplug));
					Log.d(TAG, "U盘断开连接:" + usbDevice.toString());
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					boolean usbDetach = false;
					if (null != usbDevice) {
						int[] arr = DeviceDataHolder.knownVendorIds;
						for (int vendorId : arr) {
							if (usbDevice.getVendorId() == vendorId) {
								usbDetach = true;
								break;
							}
						}
					}
					// The message is the matching unplug string followed by ":" and the product
					// name.
					listener.onUsbEvent(usbDetach ? 405 : 404, usbDetach ?
							context.getString(R.string.usb_device_infrared_unplug) + ":" + usbDevice.getProductName() : (context
							.getString(R.string.usb_device_usb_unplug) + ":" + usbDevice.getProductName()));
				}
			}
		}
	}
}
