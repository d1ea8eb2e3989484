// Stand-in for MPAndroidChart's LineDataSet: one line series, drawn as a polyline in its colour
// and width, dashed if asked, with a dot on each point unless the dots are turned off.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.k.k;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        LINEAR
    }

    private Mode mode = Mode.LINEAR;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private Integer circleColor;
    private DashPathEffect dash;
    private float valueTextSize = 9f;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The line width in dp. */
    public void j(float width) {
        lineWidth = width;
    }

    /** Whether each point gets a dot. */
    public void b(boolean enabled) {
        drawCircles = enabled;
    }

    /** The colour of the dots. */
    public void b(int color) {
        circleColor = color;
    }

    /** Draws the line dashed. */
    public void a(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[] {k.a(lineLength), k.a(spaceLength)}, phase);
    }

    /** The value text size (0 hides the values; the stand-in draws no values). */
    public void f(float size) {
        valueTextSize = size;
    }

    /** Draws the line through the given pixel points. */
    public void draw(Canvas canvas, Paint paint, float[] xs, float[] ys) {
        Path path = new Path();
        for (int i = 0; i < xs.length; i++) {
            if (i == 0) {
                path.moveTo(xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(k.a(lineWidth));
        paint.setColor(getColor(0));
        paint.setPathEffect(dash);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        if (drawCircles) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circleColor != null ? circleColor : getColor(0));
            for (int i = 0; i < xs.length; i++) {
                canvas.drawCircle(xs[i], ys[i], k.a(3f), paint);
            }
        }
    }
}
