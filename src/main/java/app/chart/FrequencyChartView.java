/*
 * Renders a bar chart. The constructor prepares an axis paint and three colored bar paints, and
 * onMeasure records the raw spec width and height. onDraw uses those sizes with xSize, ySize and
 * lineX to lay out a frame split into three rows, tick marks every ten slots, and one pair of bars
 * per slot. Callers set xSize, ySize, lineX and disabled directly and must call invalidate() for a
 * change to show; only resetPaints invalidates by itself. Bar data is read from static
 * DeviceDataHolder arrays on every draw.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import device.DeviceDataHolder;

/**
 * Draws three rows of bar pairs from byte arrays in DeviceDataHolder; nothing is drawn until
 * xSize and ySize are both positive.
 */
public final class FrequencyChartView extends View {

	/**
	 * Chooses both the data set (x or y arrays) and the axis letter drawn at the bottom left.
	 */
	public boolean lineX = true;
	public boolean disabled = false;
	public int measuredHeight = 0;
	public int measuredWidth = 0;
	public int leftPadding = 3;
	public float strokeWidth = 3;
	/**
	 * Overwritten on each draw with whole pixels per slot, so the initial 1 is never used for
	 * drawing.
	 */
	public float xScale = 1;
	/**
	 * The larger of xSize and ySize sets the scale, but only the count matching lineX is drawn, so
	 * the other count can widen the slots without adding bars.
	 */
	public int xSize = 0;
	public int ySize = 0;
	public int bottomPadding = 10;
	/**
	 * Used both as the bottom strip for tick labels and as the right-hand column that holds the F,
	 * M and B row labels.
	 */
	public int bottomMargin = 30;

	public Paint axisPaint = null;
	public Paint paintFirst = null;
	public Paint paintSecond = null;
	public Paint paintThird = null;

	public void setIsLineX(boolean lineX) {
		this.lineX = lineX;
	}

	public FrequencyChartView(Context context) {
		super(context);
		axisPaint = new Paint();
		axisPaint.setColor(Color.BLACK);
		axisPaint.setStyle(Paint.Style.STROKE);
		paintFirst = new Paint();
		paintFirst.setColor(Color.rgb(25, 134, 199));
		paintFirst.setStrokeWidth(strokeWidth);
		paintFirst.setAntiAlias(true);
		paintSecond = new Paint();
		paintSecond.setColor(Color.rgb(250, 138, 18));
		paintSecond.setStrokeWidth(strokeWidth);
		paintSecond.setAntiAlias(true);
		paintThird = new Paint();
		paintThird.setColor(Color.rgb(92, 193, 24));
		paintThird.setStrokeWidth(strokeWidth);
		paintThird.setAntiAlias(true);
	}

	/**
	 * Paint.reset restores default color and drops anti-aliasing; onDraw sets the stroke width
	 * again but not the color, so bars drawn after a reset use the default color.
	 */
	public void resetPaints() {
		if (paintFirst != null) {
			paintFirst.reset();
		}
		if (paintSecond != null) {
			paintSecond.reset();
		}
		if (paintThird != null) {
			paintThird.reset();
		}
        invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		MeasureSpec.getMode(widthMeasureSpec);
		// The raw spec sizes are stored, and onDraw lays out from these rather than from
		// getWidth() or getHeight().
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (xSize > 0 && ySize > 0 && !disabled) {
			// The scale uses integer division; xCount also bounds the axis ticks.
			int xCount;
			// Width 500 and xSize 40 give xCount 48 and xScale 10, not 10.42; a width below
			// xCount gives 0 and stacks every bar.
			if (xSize > ySize) {
				xCount = xSize + 8;
				xScale = measuredWidth / xCount;
			} else {
				xCount = ySize + 8;
				xScale = measuredWidth / xCount;
			}
			// Subtracting one leaves a one-pixel gap between neighbouring bars: xScale 10 gives
			// bars 9 wide. An xScale of 1 or less is clamped to a 1-pixel stroke.
			strokeWidth = xScale - 1;
			if (strokeWidth < 1) {
				strokeWidth = 1;
			}
			paintFirst.setStrokeWidth(strokeWidth);
			paintSecond.setStrokeWidth(strokeWidth);
			paintThird.setStrokeWidth(strokeWidth);
			int yMinimum = 0;
			int yMaximum = measuredHeight;
			int xMaximum = measuredWidth;
			axisPaint.setTextAlign(Paint.Align.CENTER);
			axisPaint.setTextSize(18);
			axisPaint.setAntiAlias(true);
			// Row height: a height of 400 gives (400-10-30)/3 = 120, so the frame ends at 360 and
			// the divider lines sit at 120 and 240.
			int h = (yMaximum - yMinimum - bottomPadding - bottomMargin) / 3;
			// The right edge stops bottomMargin short of the width, leaving a column where the row
			// letters are centred at width minus 15.
			Rect rect = new Rect(leftPadding, yMinimum, xMaximum - bottomMargin, yMaximum - bottomPadding - bottomMargin);
			canvas.drawRect(rect, axisPaint);
			canvas.drawLine(leftPadding, yMinimum + (h * 1), xMaximum - bottomMargin, yMinimum + (h * 1), axisPaint);
			canvas.drawLine(leftPadding, yMinimum + (h * 2), xMaximum - bottomMargin, yMinimum + (h * 2), axisPaint);
			canvas.drawText("F", xMaximum - bottomMargin / 2, yMinimum + (h * 1), axisPaint);
			canvas.drawText("M", xMaximum - bottomMargin / 2, yMinimum + (h * 2), axisPaint);
			canvas.drawText("B", xMaximum - bottomMargin / 2, yMaximum - bottomPadding - bottomMargin, axisPaint);
			// Each of the three rows (F, M, B) shows two series as vertical bars.
			byte[] rowFPrimary;
			byte[] rowFSecondary;
			byte[] rowMPrimary;
			byte[] rowMSecondary;
			byte[] rowBPrimary;
			byte[] rowBSecondary;
			if(lineX){
				// With xCount 48 this draws 4 ticks at leftPadding plus 100, 200, 300 and 400 when
				// xScale is 10, spanning the bottomPadding strip under the frame.
				for (int i = 1; i <= xCount / 10; i++) {
					canvas.drawLine(leftPadding + i * xScale * 10, yMaximum - bottomPadding - bottomMargin,
										leftPadding + i * xScale * 10, yMaximum - bottomMargin, axisPaint);
				}
				// A second set of short ticks sits at the margin line, each labelled with its slot
				// number (10, 20, ...) 15 pixels lower.
				for (int j = 1; j <= xCount/10; j++) {
					canvas.drawLine(leftPadding + xScale*j*10,
										measuredHeight - bottomMargin, leftPadding + xScale*j*10, measuredHeight  - bottomMargin + 5, axisPaint);
					canvas.drawText(""+(j*10), leftPadding + xScale*j*10, measuredHeight - bottomMargin + 15,
										axisPaint);
				}
				canvas.drawText("X", leftPadding*2, measuredHeight - bottomMargin + 15, axisPaint);
				// The static arrays are fetched on every draw, so a null array throws inside
				// onDraw.
				rowFPrimary  = DeviceDataHolder.xSignalF;
				rowFSecondary = DeviceDataHolder.xPowerF;
				rowMPrimary = DeviceDataHolder.xSignalM;
				rowMSecondary  = DeviceDataHolder.xPowerM;
				rowBPrimary = DeviceDataHolder.xSignalB;
				rowBSecondary  = DeviceDataHolder.xPowerB;
				// Arrays need at least xSize entries. Bars rise from row bases h, 2h and 3h; the
				// strokeWidth/2 shift puts each bar's left edge at its slot.
				for (int i = 0; i < xSize ; i++){
					// Bytes are read as 0 to 255 and scaled to the row height: with h 120, a value
					// of 128 draws a bar 120*128/255 = 60 pixels tall, and 255 reaches the top of
					// the row.
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h, (strokeWidth/2)+leftPadding + xScale*i,
						h - (h*(rowFPrimary[i]&0xFF)) / 255, paintFirst);
					// The secondary bar is drawn second at the same x, so it covers the primary up
					// to its own height and the primary shows only where it is taller.
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h, (strokeWidth/2)+leftPadding + xScale*i,
						h - (h*(rowFSecondary[i]&0xFF)) / 255, this.paintThird);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*2, (strokeWidth/2)+leftPadding + xScale*i,
							h*2 - (h*(rowMPrimary[i]&0xFF)) / 255, paintFirst);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*2, (strokeWidth/2)+leftPadding + xScale*i,
							h*2 - (h*(rowMSecondary[i]&0xFF)) / 255, this.paintThird);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*3, (strokeWidth/2)+leftPadding + xScale*i,
							h*3 - (h*(rowBPrimary[i]&0xFF)) / 255, paintFirst);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*3, (strokeWidth/2)+leftPadding + xScale*i,
							h*3 - (h*(rowBSecondary[i]&0xFF)) / 255, this.paintThird);
				}
			} else {
				for (int i = 1; i <= xCount / 10; i++) {
					canvas.drawLine(leftPadding + i * xScale * 10, yMaximum - bottomPadding - bottomMargin,
										leftPadding + i * xScale * 10, yMaximum - bottomMargin, axisPaint);
				}
				for (int j = 1; j <= xCount/10; j++) {
					canvas.drawLine(leftPadding + xScale*j*10,
										measuredHeight - bottomMargin, leftPadding + xScale*j*10, measuredHeight  - bottomMargin + 5, axisPaint);
					canvas.drawText(""+(j*10), leftPadding + xScale*j*10, measuredHeight - bottomMargin + 15,
										axisPaint);
				}
				canvas.drawText("Y", leftPadding*2, measuredHeight - bottomMargin + 15, axisPaint);
				// The Y arrays are fetched the same way as the X arrays, and a null one throws
				// here.
				rowFPrimary  = DeviceDataHolder.ySignalF;
				rowFSecondary = DeviceDataHolder.yPowerF;
				rowMPrimary = DeviceDataHolder.ySignalM;
				rowMSecondary  = DeviceDataHolder.yPowerM;
				rowBPrimary = DeviceDataHolder.ySignalB;
				rowBSecondary  = DeviceDataHolder.yPowerB;
				// Same layout as the X branch, but driven by ySize, so the Y arrays need at least
				// ySize entries.
				for (int i = 0; i < ySize ; i++){
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h, (strokeWidth/2)+leftPadding + xScale*i,
						h - (h*(rowFPrimary[i]&0xFF)) / 255, paintFirst);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h, (strokeWidth/2)+leftPadding + xScale*i,
						h - (h*(rowFSecondary[i]&0xFF)) / 255, this.paintThird);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*2, (strokeWidth/2)+leftPadding + xScale*i,
							h*2 - (h*(rowMPrimary[i]&0xFF)) / 255, paintFirst);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*2, (strokeWidth/2)+leftPadding + xScale*i,
							h*2 - (h*(rowMSecondary[i]&0xFF)) / 255, this.paintThird);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*3, (strokeWidth/2)+leftPadding + xScale*i,
							h*3 - (h*(rowBPrimary[i]&0xFF)) / 255, paintFirst);
					canvas.drawLine((strokeWidth/2)+leftPadding + xScale*i, h*3, (strokeWidth/2)+leftPadding + xScale*i,
							h*3 - (h*(rowBSecondary[i]&0xFF)) / 255, this.paintThird);
				}
			}
		}
	}
}
