// Stand-in for MPAndroidChart's Legend: a colour form and a label per item, in a row or a column,
// placed by its alignments. Unless it is drawn inside the chart, the room it takes is kept free of
// data. Sizes are in dp: form size, text size, space between items across/down (x/y entry space),
// offset from the sides/the top or bottom (x/y offset).
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Measures the items, places the block by the alignments and offsets, and draws a square or line
 * form beside each label. Unless the legend is drawn inside, it then moves a content edge past
 * itself so the data avoids it. A vertical legend reserves width only when aligned left or right;
 * a horizontal one reserves height at the top or bottom.
 */
public class Legend extends ComponentBase {

    public enum LegendVerticalAlignment {
        TOP, BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * MPAndroidChart also offers other forms, such as CIRCLE, NONE and EMPTY; this stub has only
     * these two.
     */
    public enum LegendForm {
        SQUARE, LINE
    }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendForm form = LegendForm.SQUARE;
    private boolean drawInside;
    private boolean wordWrap;
    private float formSize = 8f;
    private float textSize = 10f;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;
    private float xOffset = 5f;
    private float yOffset = 3f;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    /** Whether the legend is drawn inside the chart, over the data. */
    public void setDrawInside(boolean enabled) {
        drawInside = enabled;
    }

    /** Whether a long row wraps (the stand-in draws one row). */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public void setXOffset(float offset) {
        xOffset = offset;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    /** Draws the items into content and, unless drawn inside, takes their room out of it. */
    public void draw(Canvas canvas, Paint paint, RectF content, List<String> labels, List<Integer> colors) {
        if (!isEnabled() || labels.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(Utils.convertDpToPixel(textSize));
        float formPx = Utils.convertDpToPixel(formSize);
        float gap = Utils.convertDpToPixel(3f);
        float lineHeight = Math.max(formPx, paint.getFontSpacing());
        boolean vertical = orientation == LegendOrientation.VERTICAL;
        float width = 0f;
        float height = 0f;
        for (String label : labels) {
            float itemWidth = formPx + gap + paint.measureText(label);
            if (vertical) {
                width = Math.max(width, itemWidth);
                height += lineHeight + (height > 0 ? Utils.convertDpToPixel(yEntrySpace) : 0f);
            } else {
                width += itemWidth + (width > 0 ? Utils.convertDpToPixel(xEntrySpace) : 0f);
                height = lineHeight;
            }
        }
        float left = horizontalAlignment == LegendHorizontalAlignment.LEFT ? content.left + Utils.convertDpToPixel(xOffset)
                : horizontalAlignment == LegendHorizontalAlignment.RIGHT ? content.right - Utils.convertDpToPixel(xOffset) - width
                : content.centerX() - width / 2;
        float top = verticalAlignment == LegendVerticalAlignment.TOP ? content.top + Utils.convertDpToPixel(yOffset)
                : content.bottom - Utils.convertDpToPixel(yOffset) - height;
        float x = left;
        float y = top;
        for (int i = 0; i < labels.size(); i++) {
            float middle = y + lineHeight / 2;
            paint.setColor(colors.get(i));
            if (form == LegendForm.LINE) {
                canvas.drawRect(x, middle - Utils.convertDpToPixel(1f), x + formPx, middle + Utils.convertDpToPixel(1f), paint);
            } else {
                canvas.drawRect(x, middle - formPx / 2, x + formPx, middle + formPx / 2, paint);
            }
            // Labels are black here, while MPAndroidChart's legend takes its text colour from
            // setTextColor.
            paint.setColor(Color.BLACK);
            canvas.drawText(labels.get(i), x + formPx + gap, middle - (paint.ascent() + paint.descent()) / 2, paint);
            if (vertical) {
                y += lineHeight + Utils.convertDpToPixel(yEntrySpace);
            } else {
                x += formPx + gap + paint.measureText(labels.get(i)) + Utils.convertDpToPixel(xEntrySpace);
            }
        }
        if (drawInside) {
            return;
        }
        if (vertical) {
            if (horizontalAlignment == LegendHorizontalAlignment.LEFT) {
                content.left = left + width + Utils.convertDpToPixel(xOffset);
            } else if (horizontalAlignment == LegendHorizontalAlignment.RIGHT) {
                content.right = left - Utils.convertDpToPixel(xOffset);
            }
        } else if (verticalAlignment == LegendVerticalAlignment.TOP) {
            content.top = top + height + Utils.convertDpToPixel(yOffset);
        } else {
            content.bottom = top - Utils.convertDpToPixel(yOffset);
        }
    }
}
