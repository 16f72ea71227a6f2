package app.usb;

import device.DeviceDataHolder;

//校验通讯是否正常，不正常则发送初始化失败
public final class BootCheckTask implements Runnable {

	public final UsbCommunicator controller;

	public BootCheckTask(UsbCommunicator controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// A boot state of -99 clears the data endpoints and posts INIT_FAILED; any other state posts
		// INIT_SUCCESS.
		if (-99 == DeviceDataHolder.getBootState()) {
			controller.dataOut = null;
			controller.dataIn = null;
			controller.handler.sendEmptyMessage(UsbCommunicator.INIT_FAILED);
		} else {
			controller.handler.sendEmptyMessage(UsbCommunicator.INIT_SUCCESS);
		}
	}

}
