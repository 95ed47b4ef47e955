/*
 * Draws an endless loading indicator as a gradient arc turning over a faint full ring. A
 * ValueAnimator moves angle from 0 to 360 degrees every 1.6 seconds at a constant rate, and each
 * update triggers a redraw. The gradient is rebuilt whenever the view size changes, since its
 * centre depends on it. The animator runs only while the view is both attached and visible.
 */
package ru.jaltador.films;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Spinner drawing a rotating gradient arc over a faint ring. */
final class SmoothSpinner extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final ValueAnimator spin = ValueAnimator.ofFloat(0f, 360f);
    final RectF bounds = new RectF();
    /**
     * sweep stays null until the first size change, so the arc draws without a gradient before
     * then.
     */
    Shader sweep; float angle;

    SmoothSpinner(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        spin.setDuration(1600); spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(animation -> { angle = (Float) animation.getAnimatedValue(); invalidate(); });
        setContentDescription("");
    }
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The colour stops at 0, 0.65 and 1 make the arc fade from fully transparent to Ui.TEXT
        // around the circle.
        sweep = new SweepGradient(w / 2f, h / 2f,
                new int[]{0x00E3E8F0, 0x55C6CCD5, Ui.TEXT}, new float[]{0f, .65f, 1f});
    }
    @Override protected void onDraw(Canvas canvas) {
        // The oval is inset by three stroke widths. Example: at density 2 a 2 dp stroke is 4 px,
        // so an 80 px view draws its ring between 12 and 68 px.
        float stroke = Ui.dp(getContext(), 2f); bounds.set(stroke * 3, stroke * 3,
                getWidth() - stroke * 3, getHeight() - stroke * 3);
        paint.setStrokeWidth(stroke); paint.setColor(0x254C535D); canvas.drawOval(bounds, paint);
        // Rotating the canvas about the centre moves the arc's start; save and restore limit that
        // rotation to the arc.
        paint.setShader(sweep); canvas.save(); canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        // Removing the shader makes the next frame's ring draw in the plain faint colour rather
        // than the gradient.
        canvas.drawArc(bounds, 0f, 300f, false, paint); canvas.restore(); paint.setShader(null);
    }
    /**
     * A view attached while hidden stays still until onVisibilityChanged starts it.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (getVisibility() == VISIBLE) spin.start(); }
    @Override protected void onDetachedFromWindow() { spin.cancel(); super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Called from the View constructor before the animator is assigned.
        if (spin != null) if (visibility == VISIBLE && isAttachedToWindow()) spin.start();
        else spin.cancel();
    }
}
