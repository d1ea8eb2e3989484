/*
 * TextView that draws a one-pixel border in a fixed color around its edges after the normal text
 * drawing.
 */
package com.xu.ydjyapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTableTextView extends TextView {
	Paint borderPaint = new Paint();
	public MyTableTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		int color = Color.parseColor("#80b9f2");
		borderPaint.setColor(color);
	}
	@Override  
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Coordinates stop at width-1 and height-1 so the right and bottom lines fall inside the
		// view's bounds.
		canvas.drawLine(0, 0, getWidth()-1, 0, borderPaint);
		canvas.drawLine(0, 0, 0, getHeight()-1, borderPaint);
		canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1, borderPaint);
		canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, borderPaint);
	}
}
