/*
 * A TextView that pads itself and draws a 1 dp rounded border, in its current text colour, around
 * the text.
 */
package com.quatavia.nmgapp.tools.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标签文字：以文字颜色画圆角边框
 */
public class MyTextView extends TextView {

	private Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyTextView(Context context) {
		this(context, null);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = getResources().getDisplayMetrics().density;
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(dp);
		setPadding((int) (4 * dp), (int) dp, (int) (4 * dp), (int) dp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rectangle is inset by half the stroke so the line is not clipped at the edges; the
		// radius is three stroke widths, for example 6 px at density 2.
		float sw = border.getStrokeWidth();
		// The colour is read on each draw, so the border follows text colour changes.
		border.setColor(getCurrentTextColor());
		canvas.drawRoundRect(new RectF(sw / 2, sw / 2, getWidth() - sw / 2, getHeight() - sw / 2),
				3 * sw, 3 * sw, border);
	}
}
