/*
 * Keeps the chart's pixel size (c, d), the content rectangle b inset from it by margins, and the
 * touch matrix a together with its scale limits and its clamped scale and translation (l, m, n,
 * o). a(float, float) is called when the size changes and rebuilds b while keeping the old
 * margins. The zoom, scale and translate helpers copy a and return or fill a candidate matrix
 * without changing a. a(Matrix, View, boolean) commits a candidate: it clamps it through a(Matrix,
 * RectF), which also updates l, m, n and o. The bounds checks test chart points against b.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/**
 * 视图端口
 * 包含ViewPort被裁剪尺寸的信息，例如其偏移量。
 */
public class ViewPortHandler {
    /**
     * matrix记录缩放矩阵的当前值
     */
    protected final Matrix a = new Matrix();

    /**
     * 视图端口矩形边界
     */
    protected RectF b = new RectF();

    /**
     * 此图表的宽度
     */
    protected float c = 0.0F;

    /**
     * 此图表的高度
     */
    protected float d = 0.0F;

    /**
     * Y轴的最小缩放比例
     */
    private float h = 1.0F;

    /**
     * Y轴的最大缩放比例
     */
    private float i = 3.4028235E+38F;

    /**
     * X轴的最小缩放比例
     */
    private float j = 1.0F;

    /**
     * X轴的最大缩放比例
     */
    private float k_2 = 3.4028235E+38F;


    /**
     * X缩放因子
     */
    private float l = 1.0F;

    /**
     * Y缩放因子
     */
    private float m = 1.0F;

    /**
     * X轴平移
     */
    private float n = 0.0F;

    /**
     * Y轴平移
     */
    private float o = 0.0F;

    /**
     * 平移时允许超出内容边界的额外偏移量（X和Y方向）
     */
    private float p = 0.0F, q = 0.0F;

    /**
     * b(Matrix)使用的矩阵数值缓冲
     */
    protected float[] e = new float[9];

    /**
     * 平移视图时复用的矩阵
     */
    protected Matrix f = new Matrix();
    /**
     * Scratch buffer used only by the clamp a(Matrix, RectF) and overwritten on each call; it is
     * kept apart from e, which the reset uses.
     */
    protected final float[] g_2 = new float[9];

    /**
     * 使用给定的宽度和给定的高度设置新的图表宽度、高度和contentRect。
     */
    public void a(float newWidth, float newHeight) {
        //将上下左右侧的坐标点都设置一遍
        float offsetLeft = b();
        // The four margins are read before c and d change, because c() and e() are measured from
        // the old width and height; for example, width 400 with b.right 380 gives a right margin
        // of 20.
        float offsetTop = d();
        float offsetRight = c();
        float offsetBottom = e();
        d = newHeight;
        c = newWidth;

        // The rectangle is rebuilt with the same margins, so with a new width of 500 the right
        // edge moves to 480.
        a(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }

    public boolean a() {
        // Returns false until both dimensions are positive, so a zero or negative size reads as
        // not yet measured.
        return d > 0 && c > 0;
    }

    public void a(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        // The right and bottom arguments are distances from the far edges, so width 400 with
        // offsetRight 20 puts b.right at 380.
        b.set(offsetLeft, offsetTop, c - offsetRight, d - offsetBottom);
    }

    public float b() {
        return b.left;
    }

    public float c() {
        // Reverses the set above by returning the gap between the content's right edge and the
        // chart width.
        return c - b.right;
    }

    public float d() {
        return b.top;
    }

    public float e() {
        return d - b.bottom;
    }

    public float f() {
        return b.top;
    }

    public float g() {
        return b.left;
    }

    public float h() {
        return b.right;
    }

    public float i() {
        return b.bottom;
    }

    public float j() {
        return b.width();
    }

    public float k() {
        return b.height();
    }

    public RectF l() {
        return b;
    }

    public MPPointF m() {
        // The point comes from MPPointF.getInstance, filled with the centre of the content
        // rectangle.
        return MPPointF.getInstance(b.centerX(), b.centerY());
    }

    /**
     * 返回高度屏幕尺寸
     */
    public float n() {
        return d;
    }

    /**
     * 返回宽度屏幕尺寸
     */
    public float o() {
        return c;
    }

    /**
     * 返回尺寸较小的一端
     */
    public float p() {
        // For a 300 by 200 content area this returns 200.
        return Math.min(b.width(), b.height());
    }

    /**
     * 返回以给定点为中心的放大矩阵。
     */
    public Matrix b(float x, float y) {
        Matrix save = new Matrix();
        // The current matrix is copied and scaled by 1.4 about (x, y), so that point stays in
        // place; a changes only when the result is committed through a(Matrix, View, boolean).
        a(x, y, save);
        return save;
    }

    public void a(float x, float y, Matrix matrix) {
        matrix.reset();
        matrix.set(a);
        //缩放为指定的范围
        matrix.postScale(1.4f, 1.4f, x, y);
    }

    /**
     * 返回具有给定中心x和y的缩小矩阵。
     */
    public Matrix c(float x, float y) {
        Matrix save = new Matrix();
        b(x, y, save);
        return save;
    }

    public void b(float x, float y, Matrix matrix) {
        matrix.reset();
        matrix.set(a);
        // Scales by 0.7 about the pivot; when committed, the clamp stops the scale from dropping
        // below the minimum.
        matrix.postScale(0.7f, 0.7f, x, y);
    }

    /**
     * 将给定矩阵设为当前矩阵，缩放比例为1.f。
     */
    public void a(Matrix matrix) {
        matrix.reset();
        matrix.set(a);
        matrix.postScale(1f, 1f, 0, 0);
    }

    /**
     * 返回给定比例的新矩阵。
     */
    public Matrix d(float scaleX, float scaleY) {
        Matrix save = new Matrix();
        c(scaleX, scaleY, save);
        return save;
    }

    public void c(float scaleX, float scaleY, Matrix matrix) {
        matrix.reset();
        matrix.set(a);
        // With no pivot the scale is applied about (0, 0), and the factors multiply the current
        // ones: a current scale of 2 times 1.5 gives 3.
        matrix.postScale(scaleX, scaleY);
    }

    /**
     * 返回给定比例的新矩阵。
     */
    public Matrix e(float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        d(scaleX, scaleY, matrix);
        return matrix;
    }

    /**
     * 设置一个新的比例
     */
    public void d(float scaleX, float scaleY, Matrix matrix) {
        matrix.reset();
        matrix.set(a);
        // setScale replaces every value copied from a, so the result is a plain scale with no
        // translation.
        matrix.setScale(scaleX, scaleY);
    }

    /**
     * 设置新的缩放至指定的x和y值的矩阵。点（pivotX，pivotY）是变换过程中保持固定的点。
     *
     * @param scaleX 新x轴缩放值
     * @param scaleY 新y轴缩放值
     * @param pivotX x观察点
     * @param pivotY y观察点
     */
    public Matrix b(float scaleX, float scaleY, float pivotX, float pivotY) {
        Matrix save = new Matrix();
        a(scaleX, scaleY, pivotX, pivotY, save);
        return save;
    }

    public void a(float scaleX, float scaleY, float pivotX, float pivotY, Matrix matrix) {
        matrix.reset();
        matrix.set(a);
        // The factors multiply the current scale, and (pivotX, pivotY) stays fixed on screen.
        matrix.postScale(scaleX, scaleY, pivotX, pivotY);
    }

    /**
     * 设置一个新的比例和矩阵给变换
     */
    public Matrix c(float scaleX, float scaleY, float pivotX, float pivotY) {
        Matrix save = new Matrix();
        save.set(a);
        save.setScale(scaleX, scaleY, pivotX, pivotY);
        return save;
    }

    /**
     * 重置所有缩放和转换。
     */
    public Matrix q() {
        Matrix matrix = new Matrix();
        b(matrix);
        return matrix;
    }

    public void b(Matrix matrix) {
        // Only the minimum limits go back to 1; the maximum limits are kept.
        j = h = 1.f;
        matrix.set(a);
        float[] vals = e;
        // The buffer is zeroed and then filled from a copy of a; after that the translation is set
        // to 0 and the scale to 1, while the other entries keep a's values. The result is not
        // written to a.
        for (int i = 0; i < 9; i++) vals[i] = 0;
        matrix.getValues(vals);
        vals[Matrix.MTRANS_X] = 0;
        vals[Matrix.MTRANS_Y] = 0;
        vals[Matrix.MSCALE_X] = 1;
        vals[Matrix.MSCALE_Y] = 1;
        matrix.setValues(vals);
    }

    /**
     * 返回将给定点平移到内容区域左上角的转换矩阵。
     *
     * @param pos 给定点的坐标
     */
    public Matrix a(float[] pos) {
        Matrix save = new Matrix();
        a(pos, save);
        return save;
    }

    /**
     * 设置转换的新值
     *
     * @param pos    给定点的坐标
     * @param matrix 保存结果的矩阵
     */
    public void a(float[] pos, Matrix matrix) {
        //以当前矩阵为基础
        matrix.reset();
        matrix.set(a);
        //将给定点平移到内容区域的左上角
        matrix.postTranslate(-(pos[0] - b()), -(pos[1] - d()));
    }

    /**
     * 设置转换的新值并刷新视图
     *
     * @param pos  给定点的坐标
     * @param view 要刷新的视图
     */
    public void a(float[] pos, View view) {
        //以当前矩阵为基础
        Matrix save = f;
        // Reuses field f instead of allocating a matrix, then commits with invalidate set to true,
        // so a is updated and the view is redrawn.
        save.reset();
        save.set(a);
        //将给定点平移到内容区域的左上角
        save.postTranslate(-(pos[0] - b()), -(pos[1] - d()));
        a(save, view, true);
    }

    /**
     * 通过使用给定的矩阵刷新
     *
     * @param newMatrix 要更新的矩阵。
     * @param chart     要使视图无效的图表。
     * @param invalidate 如果必须调用chart.invalidate（）。
     */
    public Matrix a(Matrix newMatrix, View chart, boolean invalidate) {
        // a takes the candidate, is clamped in place, and is then copied back into newMatrix, so
        // the caller gets the clamped values. chart is touched only when invalidate is true.
        a.set(newMatrix);

        //随着重新设置新的Matrix给矩阵赋值，也需要对缩放的数值进行一个判断
        a(a, b);

        if (invalidate) chart.invalidate();

        newMatrix.set(a);

        return newMatrix;
    }

    /**
     * 将矩阵的缩放和平移限制在允许的范围内
     */
    public void a(Matrix matrix, RectF content) {
        float[] vals = g_2;
        // Each scale and translation entry is read, limited and written back into the same buffer,
        // so the remaining entries come through unchanged.
        matrix.getValues(vals);
        float tx = vals[Matrix.MTRANS_X];
        float scaleX = vals[Matrix.MSCALE_X];
        float ty = vals[Matrix.MTRANS_Y];
        float scaleY = vals[Matrix.MSCALE_Y];

        // Each scale is held between its minimum and maximum: scaleX 0.5 with a minimum of 1
        // becomes 1.
        l = Math.min(Math.max(j, scaleX), k_2);
        m = Math.min(Math.max(h, scaleY), i);

        float width = 0;
        float height = 0;
        // With a null rectangle both sizes stay 0, so the translations are limited to [-p, p] and
        // [-q, q].
        if (content != null) {
            width = content.width();
            height = content.height();
        }
        float maxTransX = width * (l - 1.f);
        // X translation is held in [-width*(l-1)-p, p]: width 800 with l 2 and p 0 allows -800 to
        // 0, so tx -1000 becomes -800.
        tx = Math.min(Math.max(tx, -maxTransX - p), p);

        float maxTransY = height * (m - 1.f);
        // Y translation is held in [-q, height*(m-1)+q]: height 600 with m 2 and q 0 turns ty 700
        // into 600.
        o = Math.max(Math.min(ty, maxTransY + q), -q);
        n = tx;
        vals[Matrix.MTRANS_X] = n;
        vals[Matrix.MSCALE_X] = l;
        vals[Matrix.MTRANS_Y] = o;
        vals[Matrix.MSCALE_Y] = m;

        matrix.setValues(vals);
    }

    public void a(float xScale) {
        // Minimums below 1 are raised to 1; the clamp then runs again so the current scale obeys
        // the new limit at once.
        if (xScale < 1)
            xScale = 1.f;
        j = xScale;

        a(a, b);
    }

    public void b(float xScale) {
        // A maximum of 0 means no upper limit.
        if (xScale == 0)
            xScale = Float.MAX_VALUE;
        k_2 = xScale;

        a(a, b);
    }

    public void f(float minScaleX, float maxScaleX) {
        float max = maxScaleX;
        if (max == 0) max = Float.MAX_VALUE;
        float min = minScaleX;
        // Both limits are set before one clamp runs, so the current scale is checked only against
        // the final pair.
        if (min < 1) min = 1.f;
        j = min;
        k_2 = max;

        a(a, b);
    }

    public void c(float yScale) {
        if (yScale < 1)
            yScale = 1.f;
        h = yScale;

        a(a, b);
    }

    public void d(float yScale) {
        if (yScale == 0)
            yScale = Float.MAX_VALUE;
        i = yScale;

        a(a, b);
    }

    public void g(float minScaleY, float maxScaleY) {
        float max = maxScaleY;
        // Same rules as the X pair: 0 means no maximum and minimums below 1 become 1.
        if (max == 0) max = Float.MAX_VALUE;
        float min = minScaleY;
        if (min < 1) min = 1.f;
        h = min;
        i = max;

        a(a, b);
    }

    public Matrix r() {
        // Returns the live matrix, not a copy, so a caller's changes skip the clamp until it runs
        // again.
        return a;
    }


    /**
     * 如果给定点在X和Y范围内，则返回true。是否在屏幕内部
     */
    public boolean h(float x, float y) {
        return e(x) && f(y);
    }

    /**
     * 如果给定X的点在范围内，则返回true
     */
    public boolean e(float x) {
        return g(x) && h(x);
    }

    /**
     * 如果给定的Y点在范围内，则返回true
     */
    public boolean f(float y) {
        return i(y) && j(y);
    }

    /**
     * 如果给定X不在内容左边界的左侧（允许1像素误差），则返回true
     */
    public boolean g(float x) {
        // Allows 1 pixel of slack: with left at 50, x 49.5 passes because 50.5 is at least 50.
        return b.left <= x + 1;
    }

    /**
     * 如果给定X不在内容右边界的右侧（允许1像素误差），则返回true
     */
    public boolean h(float x) {
        // x is truncated to two decimals before the 1-pixel check, so 100.456 becomes 100.45 and
        // passes while b.right is at least 99.45.
        x = (int) (x * 100) / 100.f;
        return b.right >= x - 1;
    }

    /**
     * 如果给定Y不在内容上边界的上方，则返回true
     */
    public boolean i(float y) {
        // The top check has no slack.
        return b.top <= y;
    }
    /**
     * 如果给定Y不在内容下边界的下方，则返回true
     */
    public boolean j(float y) {
        // y is truncated to two decimals but gets no 1-pixel slack.
        y = (int) (y * 100) / 100.f;
        return b.bottom >= y;
    }

    /**
     * 返回当前X缩放系数
     */
    public float s() {
        return l;
    }

    /**
     * 返回当前Y轴缩放系数
     */
    public float t() {
        return m;
    }

    /**
     * 返回当前X轴最小缩放值
     */
    public float u() {
        return j;
    }


    /**
     * 返回当前X轴最大缩放值
     */
    public float v() {
        return k_2;
    }

    /**
     * 当前最小的Y轴缩放值
     */
    public float w() {
        return h;
    }

    /**
     * 当前最大Y轴缩放值
     */
    public float x() {
        return i;
    }

    /**
     * 返回当前X轴偏移量
     */
    public float y() {
        return n;
    }

    /**
     * 返回当前Y轴偏移量
     */
    public float z() {
        return o;
    }

    /**
     * 判断是否为原值
     */
    public boolean A() {
        return C() && B();
    }

    /**
     * 判断Y轴缩放系数是否为原值
     */
    public boolean B() {
        // Because the clamp keeps m at or above h, and h never falls below 1 here, this is true
        // only when m equals h and h is 1.
        return !(m > h) && !(h > 1.0f);
    }

    /**
     * 当前X轴缩放值是否为原值
     */
    public boolean C() {
        // Same test for X: true only when l equals j and j is 1.
        return !(l > j) && !(j > 1.0f);
    }

    public void k(float offsetLeft) {
        // Stores the offset in pixels as the extra X pan allowance used by the clamp.
        p = Utils.convertDpToPixel(offsetLeft);
    }

    public void l(float offsetTop) {
        // Converts from dp to pixels and stores the result as the Y allowance q used by the clamp.
        q = Utils.convertDpToPixel(offsetTop);
    }

    public boolean D() {
        // True when neither extra pan allowance is positive.
        return p <= 0f && q <= 0f;
    }

    public boolean E() {
        // True while the X scale is above its minimum, meaning it can zoom out further.
        return l > j;
    }

    public boolean F() {
        // True while the X scale is below its maximum, meaning it can zoom in further.
        return l < k_2;
    }

    public boolean G() {
        // Y version of E().
        return m > h;
    }

    public boolean H() {
        // Y version of F().
        return m < i;
    }

}
