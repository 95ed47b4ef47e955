/*
 * Paints a rounded panel filled with a diagonal three-stop gradient that, when motion is enabled,
 * slowly sways sideways. draw starts a tick that repeats every 66 ms and only invalidates. The
 * tick stops when the callback is gone or the drawable is hidden, and setVisible(false) cancels it
 * at once.
 */
package ru.jaltador.films;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class DialogSurface extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    final Matrix matrix = new Matrix();
    final boolean animated;
    final boolean mobile;
    final float radius;
    Shader gradient;
    int alpha = 255;
    long start = SystemClock.uptimeMillis();
    /**
     * Keeps draw from posting a second tick while one is pending; it is cleared whenever the loop
     * stops, so the next draw can restart it.
     */
    boolean running;
    final Runnable step = new Runnable() {
        @Override public void run() {
            // When the drawable is detached or hidden, the loop lapses here instead of
            // rescheduling.
            if (getCallback() != null && isVisible()) {
                invalidateSelf();
                scheduleSelf(this, SystemClock.uptimeMillis() + 66);
            } else {
                running = false;
            }
        }
    };

    DialogSurface(Context context) {
        animated = Ui.motion(context) >= 250L;
        mobile = !Ui.isTv(context);
        radius = Ui.dp(context, 12f);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        // The gradient is rebuilt on each bounds change because its endpoints are the corners of
        // the bounds.
        gradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, mobile
                ? new int[] {0xFF252E39, 0xFF141B24, 0xFF1C2530}
                : new int[] {0xFF252E39, 0xFF141B24, 0xFF1C2530}, new float[] {0f, .55f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        // Nothing is painted until bounds have been set at least once.
        if (gradient == null) return;
        // The shift follows sin(elapsed/7000), one full cycle per about 44 s, and peaks at 13% of
        // the width: a 300 px panel sways up to 39 px each way.
        float shift = animated ? (float)Math.sin((SystemClock.uptimeMillis() - start) / 7000.0) * rect.width() * .13f : 0f;
        matrix.setTranslate(shift, 0f);
        gradient.setLocalMatrix(matrix);
        paint.setShader(gradient);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (animated && !running && getCallback() != null) {
            running = true;
            scheduleSelf(step, SystemClock.uptimeMillis() + 66);
        }
    }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            unscheduleSelf(step);
            running = false;
        }
        return changed;
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
