/*
 * Static checks that sort USB devices: the fixed special vid/pid pair, membership of the vendor id
 * in DeviceDataHolder.knownVendorIds, and whether any attached device has a mass-storage
 * interface. A null device matches neither device check.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import device.DeviceDataHolder;

public final class UsbDevices {

	/**
	 * Both ids must match exactly: vendor 4353 with any other product id is not special.
	 */
	public static boolean isSpecialDevice(UsbDevice device) {
		if (null != device) {
			int vid = device.getVendorId();
			int pid = device.getProductId();
			return 4353 == vid && 65535 == pid;
		}
		return false;
	}

	/**
	 * A linear scan of knownVendorIds; an empty array matches nothing.
	 */
	public static boolean isKnownDevice(UsbDevice device) {
		if (null != device) {
			int[] arr = DeviceDataHolder.knownVendorIds;
			for (int vendorId : arr) {
				if (device.getVendorId() == vendorId) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * True if any attached device exposes a mass-storage interface, even when that is
	 * not its only interface.
	 */
	public static boolean hasUsbDisk(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<String> iterator = deviceList.keySet().iterator();

		while (iterator.hasNext()) {
			UsbDevice device = deviceList.get(iterator.next());
			if (null != device) {
				// Checks every interface of each device and returns at the first mass-storage one.
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
						return true;
					}
				}
			}

		}
		return false;
	}

}
