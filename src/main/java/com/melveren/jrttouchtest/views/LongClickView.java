/*
 * A press area that tracks how long a press is held and draws that as a bar. setMyClickListener
 * installs a LongPressListener as the long-click listener. The main-thread handler redraws on
 * message 0, and onDraw turns elapsedTicks into the bar's width. elapsedTicks is atomic and
 * longPressFinished volatile, so another thread can update them. When the finger lifts or the
 * gesture is cancelled, the timer is stopped, an unfinished press posts the failure toast, and the
 * state is cleared for the next press.
 */
package com.melveren.jrttouchtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.calibrate.CalibrationFailedToast;
import app.calibrate.LongPressCallback;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The calibration page's press area. A long press runs LongPressListener's timer for pressSeconds;
 * the bar along the top shows how far the press has come. A press released before that posts the
 * single-click failure toast.
 */
public class LongClickView extends View {

    public interface LongClickListener {
    }

    public LongClickListener callback;
    public Timer timer;
    /**
     * Ticks since the press began; multiplied by tickInterval it gives elapsed milliseconds.
     */
    public final AtomicInteger elapsedTicks = new AtomicInteger(0);
    public int tickInterval = 100;
    public int pressSeconds = 3;
    public volatile boolean longPressFinished = false;
    public final Paint paint = new Paint();

    /**
     * Redraws are routed through the main looper because invalidate must run on the UI thread, not
     * the timer's thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                invalidate();
            }
        }
    };

    public LongClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(25, 134, 199));
    }

    public void setMyClickListener(LongClickListener listener) {
        this.callback = listener;
        setOnLongClickListener(new LongPressListener(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so the view's own long-click detection still sees every event before
        // the release handling below.
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Releasing with longPressFinished still false means the press ended before
            // pressSeconds, which counts as a single click; the cast requires the listener to be a
            // LongPressCallback.
            if (!longPressFinished && callback != null) {
                ((LongPressCallback) callback).fragment.mHandler.post(new CalibrationFailedToast((LongPressCallback) callback));
            }
            // Cleared so the next press starts at zero, and redrawn so the bar disappears.
            longPressFinished = false;
            elapsedTicks.set(0);
            invalidate();
        }
        return handled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With 100 ms ticks and 3 s, 15 ticks give 15*100/3000 = 0.5, a bar half the width and 8
        // px high; it is capped at the full width.
        float done = elapsedTicks.get() * tickInterval / (pressSeconds * 1000f);
        if (done > 0) {
            canvas.drawRect(0, 0, getWidth() * Math.min(done, 1f), 8, paint);
        }
    }
}
