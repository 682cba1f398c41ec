/*
 * Draws a thin bar with rounded ends, split into a dark left part and a light right part, and
 * slides the boundary to each new rate with an animation. setWinRate stores the target rate and
 * score, then starts a ValueAnimator that moves currentRate toward the target and calls invalidate
 * on each step, so onDraw always paints from currentRate. Touch input posts a delayed runnable on
 * ACTION_DOWN. If the runnable fires before ACTION_UP or ACTION_CANCEL, it asks the listener to
 * show a tooltip, and lifting the finger hides it. The isLongPressing flag links the two, so a
 * hide is only sent after a show.
 */
package com.galtator.kifu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public class WinRateBarView extends View {
    private Paint blackPaint, whitePaint;
    private Path clipPath;
    private RectF rectF;
    
    private float currentRate = 0.5f; // 当前显示比率 (0-1)
    private float targetRate = 0.5f;  // 目标比率 (0-1)
    /**
     * Kept only so the long-press tooltip can report it; drawing never uses it.
     */
    private float score = 0.0f;
    
    /**
     * Both sizes are converted from dp once in init and read by onDraw on every frame.
     */
    private float barHeightPx;
    private float marginTopPx;
    private float density;
    
    // 长按相关
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    /**
     * Set by the long-press runnable and read on ACTION_UP or ACTION_CANCEL to decide whether a
     * hide call is owed.
     */
    private boolean isLongPressing = false;
    
    /**
     * Receives show and hide calls from this view's touch handling only, always on the main
     * thread.
     */
    public interface OnWinRateInteractionListener {
        void onShowTooltip(double winRate, float score);
        void onHideTooltip();
    }
    
    private OnWinRateInteractionListener interactionListener;
    
    public WinRateBarView(Context context) {
        this(context, null);
    }
    
    public WinRateBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public WinRateBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context) {
        // 初始化画笔
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.parseColor("#2C2C2C"));
        blackPaint.setStyle(Paint.Style.FILL);
        
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.parseColor("#F5F5F0"));
        whitePaint.setStyle(Paint.Style.FILL);
        
        // 初始化裁剪路径和矩形
        clipPath = new Path();
        rectF = new RectF();
        
        // 初始化长按处理
        longPressHandler = new Handler(Looper.getMainLooper());
        
        // 设置默认尺寸
        density = context.getResources().getDisplayMetrics().density;
        barHeightPx = 6 * density;  // 6dp转换为px
        marginTopPx = 8 * density;  // 8dp转换为px
        
        // 设置长按任务
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                isLongPressing = true;
                if (interactionListener != null) {
                    // Reports targetRate rather than currentRate, so a long press during an
                    // animation shows the final value, not the one being drawn.
                    interactionListener.onShowTooltip(targetRate, score);
                }
            }
        };
    }
    
    public void setInteractionListener(OnWinRateInteractionListener listener) {
        this.interactionListener = listener;
    }
    
    /**
     * 更新胜率显示，带动画效果
     * @param winRate 胜率 (0-1)
     * @param score 胜负分
     */
    public void setWinRate(double winRate, double score) {
        // Set before the animator is built, so a long press right after this call already reports
        // the new values.
        this.targetRate = (float) winRate;
        this.score = (float) score;
        
        // 创建动画
        ValueAnimator animator = ValueAnimator.ofFloat(currentRate, targetRate);
        animator.setDuration(400); // 动画时长400ms
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRate = (float) animation.getAnimatedValue();
                invalidate(); // 触发重绘
            }
        });
        animator.start();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float width = getWidth();
        float barLeft = 0;
        float barRight = width;
        float barTop = marginTopPx;
        float barBottom = barTop + barHeightPx;
        // Half the height gives fully round ends. For example, at density 2 the bar is 12px tall
        // with a 6px radius and spans y 16 to 28.
        float cornerRadius = barHeightPx / 2;
        
        // 设置圆角矩形区域
        rectF.set(barLeft, barTop, barRight, barBottom);
        // The path object is reused on every frame, so it must be cleared, or each draw would add
        // another rounded rect to it.
        clipPath.reset();
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        
        // 保存画布状态并设置裁剪路径
        canvas.save();
        // The two rectangles drawn below have square corners; this clip trims them to the rounded
        // outline. For example, with width 300 and currentRate 0.6, the dark part covers 0 to
        // 180px and the light part covers 180 to 300px.
        canvas.clipPath(clipPath);
        
        // 计算黑色和白色区域宽度
        float blackWidth = width * currentRate;
        
        // 绘制黑色区域（左侧）
        canvas.drawRect(barLeft, barTop, barLeft + blackWidth, barBottom, blackPaint);
        
        // 绘制白色区域（右侧）
        canvas.drawRect(barLeft + blackWidth, barTop, barRight, barBottom, whitePaint);
        
        // 恢复画布状态
        canvas.restore();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 重置长按状态
                isLongPressing = false;
                // 启动长按检测
                longPressHandler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                // Returning true on the down event is what makes the view receive the later up or
                // cancel events that remove the pending runnable.
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 取消长按检测
                longPressHandler.removeCallbacks(longPressRunnable);
                // 如果之前是长按状态，隐藏tooltip
                if (isLongPressing && interactionListener != null) {
                    interactionListener.onHideTooltip();
                }
                // Cleared after the hide call so the next gesture starts fresh, even if the
                // runnable never ran.
                isLongPressing = false;
                return true;
        }
        
        // ACTION_MOVE falls through here, so dragging the finger does not cancel a pending long
        // press.
        return super.onTouchEvent(event);
    }
}
