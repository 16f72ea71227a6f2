/*
 * On a long press, starts a repeating timer that counts ticks in the shared LongClickView state
 * and sends a message with what 0 to its handler on each tick. When the ticks multiplied by
 * tickInterval reach pressSeconds seconds, the task cancels itself, sends one more message and
 * marks the press finished. It then posts a calibration check to the handler of the callback's
 * fragment.
 */
package com.melveren.jrttouchtest.views;

import android.os.Message;
import android.view.View;

import app.calibrate.CalibrationCheckRunnable;
import app.calibrate.LongPressCallback;

import java.util.Timer;
import java.util.TimerTask;

public final class LongPressListener implements View.OnLongClickListener {
	public final LongClickView longClickView;
	
	public LongPressListener(final LongClickView longClickView) {
		super();
		this.longClickView = longClickView;
	}
	
	@Override
	public final boolean onLongClick(final View v) {
		// Both values are reset before scheduling, so every press counts from zero and reads as
		// unfinished until the timer ends.
		this.longClickView.longPressFinished = false;
		this.longClickView.elapsedTicks.set(0);
		(this.longClickView.timer = new Timer()).schedule(new TimerTask() {
			@Override
			public final void run() {
				longClickView.elapsedTicks.addAndGet(1);
				final Message msg = new Message();
				msg.what = 0;
				longClickView.handler.sendMessage(msg);
				// stop once the press has lasted the configured number of seconds
				if (longClickView.elapsedTicks.get() * longClickView.tickInterval >= longClickView.pressSeconds * 1000) {
					longClickView.elapsedTicks.set(0);
					this.cancel();
					final Message msg2 = new Message();
					msg2.what = 0;
					longClickView.handler.sendMessage(msg2);
					longClickView.longPressFinished = true;
					if (longClickView.callback != null) {
						((LongPressCallback) longClickView.callback).fragment.mHandler.post(new CalibrationCheckRunnable((LongPressCallback) longClickView.callback));
					}
				}
			}
		}, 0L, (long) this.longClickView.tickInterval);
		// Returning true consumes the long click, so no ordinary click follows it.
		return true;
	}
}
