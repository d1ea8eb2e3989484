/*
 * Draws the default footer: a gray ring with a green arc that grows on each draw, beside a loading
 * label, centred in the space the base class reserves under the last attached child. Each
 * base-class tick calls drawFooter, which advances progress and repaints. When showProgress is
 * false nothing is drawn and progress stays still.
 */
package com.xu.library.ptrrv.footer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.xu.library.R;

public class DefaultLoadMoreView extends BaseLoadMoreView {
    /**
     * 进度圈绘制半径
     */
    private int radius = 25;
    private int progress = 30;
    private Paint paint;
    private RectF arcRect;

    /**
     * 进度圈与文字间距
     */
    private int circleOffset = 70;

    private boolean showProgress;

    public DefaultLoadMoreView(Context context, RecyclerView recyclerView,boolean showProgress) {
        super(context,recyclerView);
        setLoadingText(context.getString(R.string.loading));
        paint = new Paint();
        arcRect = new RectF();
        this.showProgress = showProgress;
    }

    @Override
    public void drawFooter(Canvas c, RecyclerView parent) {

        if(showProgress){

            super.drawFooter(c, parent);

            // Starting at 30 and stepping by 5, progress reaches exactly 100 and wraps to 0, so
            // the arc sweeps from 0 up to 95 percent of a full turn.
            progress += 5;
            if (progress == 100) {
                progress = 0;
            }
            int paddingLeft = parent.getPaddingLeft();
            int right = parent.getMeasuredWidth() - parent.getPaddingRight();
            //计算绘制位置。根据最后一个 ItemView 计算footer绘制的点
            int childCount = parent.getChildCount();
            // The last attached child is taken as the last item. With no children there is no
            // item to draw under.
            if (childCount == 0) {
                return;
            }
            View childView = parent.getChildAt(childCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();
            // Vertical centre of the footer space: e.g. a child bottom of 800 with no margin and
            // footerHeight 100 gives top 850.
            int top = childView.getBottom() + params.bottomMargin + getFooterHeight() / 2;

            paint.setAntiAlias(true);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(10);
            paint.setStyle(Paint.Style.STROKE);
            int midWidth = (right - paddingLeft) / 2;
            c.drawCircle(midWidth - circleOffset, top, radius, paint);

            paint.setColor(Color.GREEN);
            arcRect.set(midWidth - circleOffset - radius,
                    top - radius,
                    midWidth - circleOffset + radius,
                    radius + top);
            // The sweep starts at -90 degrees, the top of the ring, and runs clockwise; progress
            // 50 gives 180 degrees.
            c.drawArc(arcRect, -90, 360 * (progress / 100f), false, paint);

            // Resetting clears the stroke style and width set for the ring, so the label is drawn
            // as filled text.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(3);
            paint.setTextSize(40);
            paint.setColor(Color.BLACK);
            // The text baseline sits 10 pixels below the ring's centre line (top + 25 - 15).
            c.drawText(getLoadingText(), midWidth, top + radius - 15, paint);

        }

    }
}
