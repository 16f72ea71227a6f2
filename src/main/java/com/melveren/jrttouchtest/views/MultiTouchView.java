/*
 * Transparent overlay that draws a small dot at the touchPoint written by the activity, and draws
 * nothing while the point is at zero or below on either axis.
 */
package com.melveren.jrttouchtest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class MultiTouchView extends View {
	public Paint paint;
	public PointF touchPoint;
	
	public MultiTouchView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		touchPoint = new PointF(0,0);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(10.0f);
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// reset() clears the color, antialiasing and text settings set in the constructor, so the
		// dot is drawn with default paint settings.
		paint.reset();
		canvas.drawColor(Color.TRANSPARENT);
		// A point with either coordinate at 0 or below counts as no touch, so a touch on the exact
		// left or top edge is not drawn.
		if(touchPoint.x > 0 && touchPoint.y > 0) {
			canvas.drawCircle(touchPoint.x,touchPoint.y, 4, paint);
		}

		canvas.save();
		canvas.translate((float) (this.getMeasuredWidth()>>1), (float) (this.getMeasuredHeight()>>1));
		canvas.restore();
	}
}
