// Stand-in for MPAndroidChart's LineDataSet: one line series, drawn as a polyline in its colour
// and width, dashed if asked, with a dot of the circle radius on each point.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        LINEAR
    }

    private Mode mode = Mode.LINEAR;
    /**
     * The defaults are 1 and 4 dp here; MPAndroidChart uses 2.5 and 8.
     */
    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private Integer circleColor;
    private DashPathEffect dash;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The line width in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** The radius of the dots in dp (0 draws none). */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    /** The colour of the dots. */
    public void setCircleColor(int color) {
        circleColor = color;
    }

    /** Draws the line dashed. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        // Lengths are converted from dp here; MPAndroidChart uses them unchanged.
        dash = new DashPathEffect(new float[] {Utils.convertDpToPixel(lineLength), Utils.convertDpToPixel(spaceLength)}, phase);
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
        paint.setStrokeWidth(Utils.convertDpToPixel(lineWidth));
        paint.setColor(getColor(0));
        paint.setPathEffect(dash);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        if (circleRadius > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circleColor != null ? circleColor : getColor(0));
            for (int i = 0; i < xs.length; i++) {
                canvas.drawCircle(xs[i], ys[i], Utils.convertDpToPixel(circleRadius), paint);
            }
        }
    }
}
