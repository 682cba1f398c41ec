/*
 * Plots black's win rate over the main line of a game record as a polyline, with a left axis, a
 * 0.5 midline and a red cursor on the selected move. setSGFData walks from the root through
 * center.nodesMap by each node's nextStepID and caches every node with its index. onDraw then
 * spaces these points evenly across the chart width. A touch or drag maps x back to the nearest
 * index, moves the cursor and reports that node to the listener. setCurrentMove moves the cursor
 * from outside without firing the listener.
 */
package com.galtator.kifu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galtator.kifu.SGF.SGFNode;
import com.galtator.kifu.Util.GameCenter;

import java.util.ArrayList;
import java.util.List;

public class WinRateView extends View {

    private Paint linePaint, cursorPaint, axisPaint, guideLinePaint, highlightPaint;
    /**
     * -1 means no cursor; onDraw draws the cursor only when this index falls inside dataPoints.
     */
    private int currentMoveIndex = -1;

    // 内部类：用于缓存点的数据
    private static class PointData {
        SGFNode node;
        int moveNumber; // 这个点是第几手 (对应下标 index)

        PointData(SGFNode node, int moveNumber) {
            this.node = node;
            this.moveNumber = moveNumber;
        }
    }

    // 缓存所有节点数据
    private volatile List<PointData> dataPoints = new ArrayList<>();

    // 定义坐标轴边距
    private float paddingLeft = 50f; // 左边留白
    /**
     * All paddings are raw pixels, not scaled by screen density.
     */
    private float paddingRight = 50f; // 右边留白
    private float paddingTop = 15f;
    private float paddingBottom = 15f;

    /**
     * Fired only from touch handling, with the node's position in the cached list.
     */
    public interface OnNodeSelectedListener {
        void onNodeSelected(SGFNode node, int index);
    }

    private OnNodeSelectedListener listener;

    public void setOnNodeSelectedListener(OnNodeSelectedListener l) {
        this.listener = l;
    }

    public WinRateView(Context context) {
        super(context);
        init();
    }

    public WinRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#4CAF50"));
        linePaint.setStrokeWidth(5f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        // 0.5 辅助线 (灰色实线)
        guideLinePaint = new Paint();
        guideLinePaint.setColor(Color.LTGRAY);
        guideLinePaint.setStrokeWidth(2f);
        guideLinePaint.setStyle(Paint.Style.STROKE);

        // 坐标轴 (灰色实线)
        axisPaint = new Paint();
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(3f);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.RED);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);

        cursorPaint = new Paint();
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(4f);
        cursorPaint.setStyle(Paint.Style.STROKE);
    }

    public void setSGFData(SGFNode root, GameCenter center) {
        // Earlier data is dropped: each call builds a new list from the given root and swaps it in
        // whole, so drawing and touches on the UI thread never see it half built.
        List<PointData> dataPoints = new ArrayList<>();

        SGFNode cur = root;
        int idx = 0;
        while (cur != null) {
            dataPoints.add(new PointData(cur, idx));

            // The walk stops at a leaf, or when the map has no entry for the next ID, because get
            // then returns null and ends the loop.
            if (cur.isLeaf)
                break;
            // The map is keyed by the ID's string form, hence the concatenation with an empty
            // string.
            cur = center.nodesMap.get(cur.nextStepID + "");
            idx++;
        }
        this.dataPoints = dataPoints;
        // postInvalidate is used so this can be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * No range check; an index outside the cached list simply hides the cursor.
     */
    public void setCurrentMove(int index) {
        this.currentMoveIndex = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<PointData> dataPoints = this.dataPoints;
        float width = getWidth();
        float height = getHeight();

        // 图表实际可绘制的宽高
        float graphWidth = width - paddingLeft - paddingRight;
        float graphHeight = height - paddingTop - paddingBottom;

        // 0.5 所在的中线高度
        float midY = paddingTop + graphHeight / 2;

        // --- 1. 绘制坐标轴 (Axis) ---

        // Y轴主线 (左侧竖线)
        canvas.drawLine(paddingLeft, paddingTop, paddingLeft, height - paddingBottom, axisPaint);

        // Y轴箭头 (简单的三角形)
        android.graphics.Path arrowPath = new android.graphics.Path();
        // The tip sits 15px above the axis top and the base is 20px wide.
        arrowPath.moveTo(paddingLeft, paddingTop - 15); // 箭头尖端
        arrowPath.lineTo(paddingLeft - 10, paddingTop); // 左边
        arrowPath.lineTo(paddingLeft + 10, paddingTop); // 右边
        arrowPath.close();
        // 用填充模式画箭头
        Paint.Style oldStyle = axisPaint.getStyle();
        axisPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, axisPaint);
        // Restored because axisPaint is also used for the axis line on the next frame, which must
        // stay a stroke.
        axisPaint.setStyle(oldStyle); // 恢复描边模式

        // 0.5 辅助线 (贯穿整个图表)
        canvas.drawLine(paddingLeft, midY, width - paddingRight, midY, guideLinePaint);

        // --- 2. 数据绘制 ---
        if (dataPoints.isEmpty())
            return;

        // Points are spread evenly. For example, width 400 gives graphWidth 300, and with 4 points
        // the step is 100, so x falls at 50, 150, 250 and 350. A single point gets step 0 and sits
        // on the axis.
        float xStep = dataPoints.size() > 1 ? graphWidth / (dataPoints.size() - 1) : 0;

        Path path = new Path();

        for (int i = 0; i < dataPoints.size(); i++) {
            PointData pd = dataPoints.get(i);

            float rate = 0.5f;
            // -1 marks a node without a win rate; such nodes are plotted on the 0.5 midline.
            if (pd.node.blackWinrate != -1) {
                rate = pd.node.blackWinrate;
            }

            // X坐标：从 paddingLeft 开始加
            float x = paddingLeft + i * xStep;

            // Rate 1 maps to the top and 0 to the bottom. For example, with height 230 the chart
            // is 200px tall, so rate 0.75 gives y = 15 + 200 × 0.25 = 65.
            float y = paddingTop + graphHeight * (1 - rate);

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        canvas.drawPath(path, linePaint);

        // 画当前选中的光标和点
        if (currentMoveIndex >= 0 && currentMoveIndex < dataPoints.size()) {
            // Uses the same x and y mapping as the polyline, so the cursor and dot land exactly on
            // a vertex.
            float cursorX = paddingLeft + currentMoveIndex * xStep;

            // 竖线
            canvas.drawLine(cursorX, paddingTop, cursorX, height - paddingBottom, cursorPaint);

            PointData pd = dataPoints.get(currentMoveIndex);
            float rate = 0.5f;
            if (pd.node.blackWinrate != -1)
                rate = pd.node.blackWinrate;

            float cursorY = paddingTop + graphHeight * (1 - rate);
            canvas.drawCircle(cursorX, cursorY, 8f, highlightPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handling both down and move lets a drag scrub through the moves; returning true on the
        // down event is needed to receive the moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            handleTouch(event.getX());
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void handleTouch(float touchX) {
        List<PointData> dataPoints = this.dataPoints;
        if (dataPoints.isEmpty())
            return;

        float width = getWidth();
        float graphWidth = width - paddingLeft - paddingRight;

        // 因为要去掉左侧空白的触摸区域
        float xStep = graphWidth / (dataPoints.size() - 1);

        // 减去左边距后再计算
        int clickedIndex = Math.round((touchX - paddingLeft) / xStep);

        // A touch inside the left or right padding falls outside the range and is clamped to the
        // first or last point.
        if (clickedIndex < 0)
            clickedIndex = 0;
        if (clickedIndex >= dataPoints.size())
            clickedIndex = dataPoints.size() - 1;

        PointData pd = dataPoints.get(clickedIndex);
        if (listener != null) {
            listener.onNodeSelected(pd.node, pd.moveNumber);
        }

        // The cursor moves after the listener call, and the view repaints to show it.
        this.currentMoveIndex = clickedIndex;
        invalidate();
    }
}
