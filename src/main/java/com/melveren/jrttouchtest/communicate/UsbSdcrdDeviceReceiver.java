/*
 * Turns system media broadcasts into the app's own broadcasts. An unmount or a removal becomes
 * SD_UNMOUNTED, and a mount becomes SD_MOUNTED with the mounted path in the "path" extra.
 */
package com.melveren.jrttouchtest.communicate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UsbSdcrdDeviceReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
				|| Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
			Log.e("UsbSdcrdDeviceReceiver", "拔出U盘"); // 拔出U盘
			final Intent mediaUnmounted = new Intent("com.melveren.jrttouchtest.SD_UNMOUNTED");
			context.sendBroadcast(mediaUnmounted);
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			// A mount intent carries the volume as a data URI, and only its path is forwarded to
			// listeners.
			Log.e("UsbSdcrdDeviceReceiver", "插入U盘:" + intent.getData().getPath()); // 插入U盘
			final Intent mediaMounted = new Intent("com.melveren.jrttouchtest.SD_MOUNTED");
			mediaMounted.putExtra("path", intent.getData().getPath());
			context.sendBroadcast(mediaMounted);
		}
	}
}
