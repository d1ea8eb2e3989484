// Stand-in for MPAndroidChart's CandleDataSet: candles drawn as a high-low line in the shadow
// colour and an open-close body, coloured and styled by whether the close is above, below or at
// the open.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class CandleDataSet extends DataSet<CandleEntry> {

    private int shadowColor = Color.DKGRAY;
    private float shadowWidth = 1f;
    private int increasingColor = Color.GREEN;
    private Paint.Style increasingStyle = Paint.Style.STROKE;
    private int decreasingColor = Color.RED;
    private Paint.Style decreasingStyle = Paint.Style.FILL;
    private int neutralColor = Color.BLUE;

    public CandleDataSet(List<CandleEntry> values, String label) {
        super(values, label);
    }

    /** The colour of the high-low line. */
    public void setShadowColor(int color) {
        shadowColor = color;
    }

    /** The width of the high-low line in dp. */
    public void setShadowWidth(float width) {
        shadowWidth = width;
    }

    /** The body colour when the close is above the open. */
    public void setIncreasingColor(int color) {
        increasingColor = color;
    }

    /** The body style when the close is above the open. */
    public void setIncreasingPaintStyle(Paint.Style style) {
        increasingStyle = style;
    }

    /** The body colour when the close is below the open. */
    public void setDecreasingColor(int color) {
        decreasingColor = color;
    }

    /** The body style when the close is below the open. */
    public void setDecreasingPaintStyle(Paint.Style style) {
        decreasingStyle = style;
    }

    /** The colour when the close equals the open. */
    public void setNeutralColor(int color) {
        neutralColor = color;
    }

    /** Draws one candle; all arguments are pixels. */
    public void draw(Canvas canvas, Paint paint, float x, float halfWidth, float high, float low, float open, float close) {
        paint.setColor(shadowColor);
        paint.setStrokeWidth(Utils.convertDpToPixel(shadowWidth));
        canvas.drawLine(x, high, x, low, paint);
        if (close == open) {
            paint.setColor(neutralColor);
            canvas.drawLine(x - halfWidth, open, x + halfWidth, open, paint);
            return;
        }
        // Pixels grow downwards, so a close above the open has the smaller y.
        boolean increasing = close < open;
        paint.setColor(increasing ? increasingColor : decreasingColor);
        paint.setStyle(increasing ? increasingStyle : decreasingStyle);
        canvas.drawRect(x - halfWidth, Math.min(open, close), x + halfWidth, Math.max(open, close), paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
