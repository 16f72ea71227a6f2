/*
 * Finds an attached USB device whose vendor id is in DeviceDataHolder.knownVendorIds, or that
 * matches the special vid/pid pair. It opens one shared UsbDeviceConnection on it, claims its boot
 * or data interface, and exchanges 64-byte request packets with polled replies over the matching
 * bulk endpoints. Setup results go as INIT_* messages to handler, which turns them into listener
 * events; for data-mode devices, BootCheckTask runs on a new thread and posts the final
 * INIT_SUCCESS or INIT_FAILED. connection is closed and replaced inside synchronized(this) blocks,
 * the same lock the transfers hold, so a transfer never sees it change mid-exchange.
 */
package app.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calibrate.FirmwareUpdateFragment;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import device.DeviceDataHolder;

public final class UsbCommunicator implements UsbEventListener {

	static final String TAG = UsbCommunicator.class.getSimpleName();

	public Context context;

	/**
	 * Must be set before an INIT_FAILED or INIT_SUCCESS message is handled, because handler calls
	 * it directly.
	 */
	public UsbEventListener listener;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	public static volatile UsbCommunicator instance;

	/**
	 * One connection is shared by boot and data transfers; opening another device closes the
	 * previous one first.
	 */
	public UsbDeviceConnection connection;

	/**
	 * Taken from interface 1 of a two-interface device; null makes dataTransfer return early, and
	 * BootCheckTask and the detach release both set it to null.
	 */
	public UsbEndpoint dataOut;

	public UsbEndpoint dataIn;

	/**
	 * Taken from interface 0 of a one-interface special device and used only by bootTransfer.
	 */
	public UsbEndpoint bootOut;

	public UsbEndpoint bootIn;

	public UsbInterface dataInterface;

	public UsbInterface bootInterface;

	public UsbManager usbManager;

	/**
	 * The device version with its dots removed, so "2.10" is stored as "210".
	 */
	public String m_strBootVersion;
	public String m_strProName;

	/**
	 * Unregistered from context once no device with a known vendor id remains attached.
	 */
	public UsbEventReceiver receiver;

	/**
	 * Forwards the event to listener on handler's thread, then, unless no known device remains,
	 * leaves the connection open.
	 */
	@Override
	public void onUsbEvent(final int event, final String data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUsbEvent(event, data);
				} else {
					Log.e(TAG, "mCommunicationListener is null !!!");
				}
			}
		});

		// The receiver posts 403 for a mass-storage detach, so that event skips the known-vendor
		// check and never releases the connection.
		if (event != 403) {
			final HashMap<String, UsbDevice> deviceList = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList();
			boolean isExistInipoint = false;

			// The inner break only leaves the vendor loop; the flag check after it ends the device
			// scan at the first match.
			for (String deviceId : deviceList.keySet()) {
				UsbDevice device = deviceList.get(deviceId);
				if (device != null) {
					int[] arr = DeviceDataHolder.knownVendorIds;
					for (int vendorId : arr) {
						if (device.getVendorId() == vendorId) {
							isExistInipoint = true;
							break;
						}
					}
					if (isExistInipoint) {
						break;
					}
				}
			}
			// With connection and the data endpoints set to null, later data transfers return
			// early instead of using a closed connection. The transfers' lock is held, so none is
			// using the connection while it closes.
			if (!isExistInipoint) {
				Log.d(TAG, "释放资源");
				synchronized (this) {
					try {
						if (connection != null) {
							// A boot-mode connection claimed no data interface.
							if (this.dataInterface != null) {
								connection.releaseInterface(this.dataInterface);
							}
							connection.close();
							connection = null;
						}
						dataIn = null;
						dataOut = null;
					} catch (Exception e) {
						Log.e(TAG, "usbDetached error:" + e.toString());
					}
				}

				// unregisterReceiver throws if the receiver is not registered, so a second release
				// lands here and is ignored.
				try {
					if (context != null && receiver != null) {
						context.unregisterReceiver(receiver);
					}
				} catch (Exception e) {

				}
			}

		}
	}

	/**
	 * Devices lacking permission get a permission request; its broadcast makes UsbEventReceiver
	 * call this method again, so setup resumes after the user answers.
	 */
	public void connectDevices() {
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		// With no devices at all, listener gets event 402 with the request-connect string and
		// nothing is opened.
		if (null == deviceList || deviceList.size() <= 0) {
			if (null != listener) {
				listener.onUsbEvent(402, context
						.getString(R.string.usb_device_request_connect));
			}
			return;
		}
		boolean bhasConnect = false;

		for (UsbDevice device : deviceList.values()) {
			if (UsbDevices.isKnownDevice(device) || UsbDevices.isSpecialDevice(device)) {

				bhasConnect = true;
				if (usbManager.hasPermission(device)) {
					int endpointCount;
					int i;
					try {
						if (usbManager != null && usbManager.hasPermission(device)) {

							// A trial open and close with any failure ignored; the real open
							// happens below on a freshly read device list.
							UsbDeviceConnection opened = usbManager.openDevice(device);
							if (opened != null) {
								opened.close();
							}
						}
					} catch (Exception e) {
					}

					HashMap<String, UsbDevice> deviceListCmp = usbManager.getDeviceList();
					Collection<UsbDevice> deviceCmp = deviceListCmp.values();
					if (deviceCmp.isEmpty()) {
						handler.sendEmptyMessage(INIT_FAILED);

						continue;
					}
					UsbDevice usbDeviceCmp = null;

					// Picks the last matching device in iteration order, which may not be the
					// outer loop's device, so with several matching devices each pass closes and
					// reopens this same one.
					Iterator<UsbDevice> iterator = deviceCmp.iterator();
					while (iterator.hasNext()) {
						device = iterator.next();
						if (UsbDevices.isKnownDevice(device) || UsbDevices.isSpecialDevice(device)) {
							usbDeviceCmp = device;
						}
					}
					if (null == usbDeviceCmp) {
						continue;
					}

					if (!usbManager.hasPermission(usbDeviceCmp)) {
						Intent intent = new Intent("com.melveren.jrttouchtest.usb.USB_PERMISSION");
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
								PendingIntent.FLAG_IMMUTABLE);
						usbManager.requestPermission(usbDeviceCmp, pendingIntent);
						continue;
					}

					// Closing before reopening means at most one connection is held, and the lock
					// keeps a running transfer from seeing the swap.
					synchronized (this) {
						if (connection != null) {
							connection.close();
						}
						connection = usbManager.openDevice(usbDeviceCmp);
					}
					if (connection == null) {
						handler.sendEmptyMessage(INIT_FAILED);

						continue;
					}

					// One interface plus the special vid/pid means boot mode; claimInterface with
					// force true detaches any kernel driver first.
					if (1 == usbDeviceCmp.getInterfaceCount() && UsbDevices.isSpecialDevice(usbDeviceCmp)) {
						bootInterface = usbDeviceCmp.getInterface(0);
						endpointCount = bootInterface.getEndpointCount();
						connection.claimInterface(bootInterface, true);
						// When an interface has several endpoints in one direction, the last one
						// listed wins.
						for (i = 0; i < endpointCount; i++) {
							UsbEndpoint point = bootInterface.getEndpoint(i);
							if (point.getDirection() == UsbConstants.USB_DIR_OUT) {
								bootOut = point;
							} else if (point.getDirection() == UsbConstants.USB_DIR_IN) {
								bootIn = point;
							}
						}
						if (bootOut == null || bootIn == null) {
							handler.sendEmptyMessage(INIT_BOOT_FAILED);
						} else {
							m_strBootVersion = usbDeviceCmp.getVersion();
							m_strBootVersion = m_strBootVersion.replace(".", "");
							m_strProName = usbDeviceCmp.getProductName();
							Log.d(TAG, "m_strBootVersion : " + m_strBootVersion);
							handler.sendEmptyMessage(INIT_BOOT_SUCCESS);
						}
					}

					// Two interfaces mean data mode, which uses interface 1 and never claims
					// interface 0.
					if (2 == usbDeviceCmp.getInterfaceCount()) {
						dataInterface = usbDeviceCmp.getInterface(1);
						endpointCount = dataInterface.getEndpointCount();
						connection.claimInterface(dataInterface, true);
						for (i = 0; i < endpointCount; i++) {
							UsbEndpoint point = dataInterface.getEndpoint(i);
							if (point.getDirection() == UsbConstants.USB_DIR_OUT) {
								dataOut = point;
							} else if (point.getDirection() == UsbConstants.USB_DIR_IN) {
								dataIn = point;
							}
						}
						if (dataOut == null || dataIn == null) {
							handler.sendEmptyMessage(INIT_FAILED);
						} else {
							// BootCheckTask reads DeviceDataHolder.getBootState off this thread
							// and posts INIT_SUCCESS or INIT_FAILED, clearing the data endpoints
							// on failure.
							new Thread(new BootCheckTask(this)).start();
						}
					}
				} else {
					Log.d(TAG, "device vid" + device.getVendorId() + " pid:" + device.getProductId());
					PendingIntent param = PendingIntent.getBroadcast(context,
								0, new Intent("com.melveren.jrttouchtest.usb.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
					usbManager.requestPermission(device, param);
				}
			}
		}
		// bhasConnect is set as soon as any device matches, even if opening it failed, so this
		// event is sent only when nothing matched.
		if (!bhasConnect && null != listener) {
			listener.onUsbEvent(402, context
					.getString(R.string.usb_device_request_order_connect));
		}
	}

	/**
	 * Returns true for the first permitted special device that exposes both boot endpoints and a
	 * version that is non-empty after its dots are removed. Otherwise it returns false, after
	 * requesting permission for special devices that lack it, so callers retry after the grant.
	 * connection is closed and replaced for each device opened.
	 */
	public boolean openBootDevice() {
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (null == deviceList || deviceList.size() <= 0) {
			return false;
		}
		UsbDevice device;
		for (Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext(); ) {
			device = iterator.next();
			if (UsbDevices.isSpecialDevice(device)) {
				if (usbManager.hasPermission(device)) {
					synchronized (this) {
						if (connection != null) {
							connection.close();
						}
						connection = usbManager.openDevice(device);
					}
					if (connection == null) {
						continue;
					}

					if (1 == device.getInterfaceCount() && UsbDevices.isSpecialDevice(device)) {
						bootInterface = device.getInterface(0);
						int endpointCount = bootInterface.getEndpointCount();
						connection.claimInterface(bootInterface, true);
						for (int i = 0; i < endpointCount; i++) {
							UsbEndpoint point = bootInterface.getEndpoint(i);
							if (point.getDirection() == UsbConstants.USB_DIR_OUT) {
								bootOut = point;
							} else if (point.getDirection() == UsbConstants.USB_DIR_IN) {
								bootIn = point;
							}
						}
						if (bootOut != null && bootIn != null) {
							m_strBootVersion = device.getVersion();
							m_strBootVersion = m_strBootVersion.replace(".", "");
							m_strProName = device.getProductName();
							Log.d(TAG, "m_strBootVersion : " + m_strBootVersion);
							if (m_strBootVersion != null && !TextUtils.isEmpty(m_strBootVersion)) {
								return true;
							}
						}
					}
				} else {
					//申请权限
					Log.d(TAG, "device vid" + device.getVendorId() + " pid:" + device.getProductId());
					PendingIntent param = PendingIntent.getBroadcast(context, 0, new Intent("com.melveren.jrttouchtest.usb.USB_PERMISSION"),
							PendingIntent.FLAG_IMMUTABLE);
					usbManager.requestPermission(device, param);
				}
			}
		}
		return false;
	}


	/**
	 * Used only as Message.what codes between the setup code, BootCheckTask and handler.
	 */
	final static int INIT_FAILED = 5;
	final static int INIT_SUCCESS = 7;
	private final static int INIT_BOOT_FAILED = 6;
	private final static int INIT_BOOT_SUCCESS = 8;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that first
	 * creates the instance.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String info;
			switch (msg.what) {
				case INIT_FAILED:
					listener.onUsbEvent(401, context
							.getString(R.string.usb_device_app_init_failed));
					info = "INIT_FAILED 初始化失败";
					break;
				case INIT_BOOT_FAILED:
					// The toast appears only when fragmentMap holds key 4, and the cast assumes
					// that entry is a FirmwareUpdateFragment.
					HashMap<Integer, Fragment> fragmentMap = MainActivity.fragmentMap;
					FirmwareUpdateFragment fragment = null;
					if (fragmentMap.size() > 0) {
						fragment = (FirmwareUpdateFragment) fragmentMap.get(4);
						if (null != fragment) {
							//进入boot失败
							Toast.makeText(fragment.getContext(), fragment
									.getString(R.string.page_firmware_update_enter_boot_failed), Toast.LENGTH_SHORT).show();
						}
					}


					info = "INIT_BOOT_FAILED 初始化boot失败";
					break;

				// Success goes out through dispatch as event 101 with empty data, not through
				// onUsbEvent.
				case INIT_SUCCESS:
					listener.dispatch(101, "");
					info = "INIT_SUCCESS 初始化成功";
					break;
				case INIT_BOOT_SUCCESS:
					info = "INIT_BOOT_SUCCESS 初始化boot成功";

					break;

				// Unknown codes return without logging.
				default:
					return;
			}
			Log.d(TAG, info);
		}

	};

	//通过数据接口发送一包并等待应答
	public int dataTransfer(byte[] send, byte[] recv, int retryCount) {
		// Result codes are 38 if the send fails or no endpoint exists, 39 after eleven empty
		// reads, 40 if dataIn or connection is cleared while waiting, and 200 on a reply;
		// retryCount is the timeout in ms for each read. The whole exchange holds the instance
		// lock, and the inner blocks re-enter it.
		synchronized (this) {
			int result = -99;
			synchronized (this) {
				if (dataOut == null || connection == null) {
					result = -99;
				} else {
					// Always sends 64 bytes with a 2000 ms timeout, so send is expected to hold at
					// least 64 bytes.
					result = connection.bulkTransfer(dataOut, send, 64, 2000);
				}
			}
			// A missing endpoint gives -99 and a failed send gives a negative count; both are
			// reported as 38.
			if (result < 0) {
				result = 38;
			} else {

				// cnt runs from 0 through 10 for eleven reads; on the twelfth check 11 > 10 ends
				// the loop with 39.
				int cnt = 0;
				while (true) {
					if (cnt++ > 10) {
						result = 39;// CMD_BULK_TRANSFER_RECV_ERROR;
						break;
					}
					synchronized (this) {
						// recv is zeroed before each read, so a timed-out read leaves no stale
						// bytes.
						for (int i = 0; i < recv.length; i++) {
							recv[i] = 0x00;
						}
						if (dataIn == null || connection == null) {
							result = 40;// CMD_BULK_TRANSFER_NO_DATA_ERROR;
							break;
						} else {
							result = connection.bulkTransfer(dataIn, recv,
									recv.length, retryCount);
							// A positive byte count becomes 100 and then 200 below; zero or a
							// timeout leaves the count at zero or below, so the loop reads again.
							if (result > 0) {
								result = 100;
							}
						}
					}
					if (result > 0) {
						result = 200;// SUCCESS - data exists
						break;
					}
				}
			}
			return result;
		}
	}


	//通过boot接口发送一包并等待应答
	public int bootTransfer(byte[] send, byte[] recv, int retryCount) {
		// Same exchange and result codes as dataTransfer, over bootOut and bootIn.
		synchronized (this) {
			int result = -99;
			synchronized (this) {
				if (bootOut == null || connection == null) {
					result = -99;
				} else {
					result = connection.bulkTransfer(bootOut, send, 64, 2000);
				}
			}
			if (result < 0) {
				result = 38;
			} else {
				int cnt = 0;
				while (true) {
					if (cnt++ > 10) {
						result = 39;// CMD_BULK_TRANSFER_RECV_ERROR;
						break;
					}
					synchronized (this) {
						for (int i = 0; i < recv.length; i++) {
							recv[i] = 0x00;
						}
						if (bootIn == null || connection == null) {
							result = 40;// CMD_BULK_TRANSFER_NO_DATA_ERROR;
							break;
						} else {
							result = connection.bulkTransfer(bootIn, recv,
									recv.length, retryCount);
							if (result > 0) {
								result = 100;
							}
						}
					}
					if (result > 0) {
						result = 200;// SUCCESS - data exists
						break;
					}
				}
			}
			return result;
		}
	}


	public UiHost uiHost;

	/**
	 * Stores the application context so the singleton does not keep an activity alive.
	 */
	public static UsbCommunicator getInstance(Context context) {
		if (instance == null) {
			synchronized (UsbCommunicator.class) {
				if (instance == null) {
					instance = new UsbCommunicator(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public UsbCommunicator(Context context) {
		this.context = context.getApplicationContext();
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
	}


	//这是APP event处理
	@Override
	public final void dispatch(final int event, final String data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (null != listener) {
					listener.dispatch(event, data);
				}
			}
		});
	}

}
