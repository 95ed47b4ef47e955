/*
 * Paints a rounded-rectangle or circular panel background for a view. onBoundsChange builds a
 * three-stop vertical gradient spanning the bounds, and draw fills an inset rectangle with it, so
 * the fill relies on bounds having been set first. When focused, a layered stroke halo, a brighter
 * border and an inner highlight line are added. The alpha field scales every drawn color, and the
 * shared paint and rect are reset on each draw.
 */
package ru.jaltador.films;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class LuxSurface extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    Shader shader;
    final boolean focused, plain, outline, circle;
    int alpha = 255;
    float cornerRadius = -1f;
    float contentInset = 6f;

    LuxSurface(boolean focused, boolean plain, boolean outline, boolean circle) {
        this.focused = focused;
        this.plain = plain;
        this.outline = outline;
        this.circle = circle;
    }

    LuxSurface(boolean focused, boolean plain, boolean outline, boolean circle, float cornerRadius, float contentInset) {
        this(focused, plain, outline, circle);
        this.cornerRadius = cornerRadius;
        this.contentInset = contentInset;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        shader = new LinearGradient(0, bounds.top, 0, bounds.bottom,
                new int[] {focused ? 0xff8c939b : 0xc9353a41, focused ? 0xff464e57 : 0xd01a1f25, focused ? 0xff252b32 : 0xe0111419}, new float[] {0f, .45f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        // Plain surfaces are fully transparent unless focused.
        if (plain && !focused) return;
        Rect r = getBounds();
        final float inset = contentInset;
        // Circles use half the shorter side; otherwise a non-negative cornerRadius wins, else
        // min(20, 18% of height), e.g. height 80 gives 14.4 and height 200 gives 20.
        final float radius = circle ? Math.min(r.width(), r.height()) / 2f : cornerRadius >= 0f ? cornerRadius : Math.min(20f, r.height() * .18f);
        rect.set(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset);
        if (focused) {
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
            // Strokes are centered on the outline and drawn widest first (10.5 down to 1.5) with
            // rising alpha (9 up to 21 before alpha scaling), so overlap makes the glow brightest
            // near the edge.
            for (int i = 7; i >= 1; --i) {
                paint.setStrokeWidth(i * 1.5f);
                paint.setColor(Color.argb(((8 - i) * 2 + 7) * alpha / 255, 223, 234, 248));
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        }
        if (!outline) {
            paint.setShader(shader);
            // Paint alpha also modulates the shader, which is how alpha fades the gradient fill.
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // The shader is cleared so the border strokes below use their solid colors.
            paint.setShader(null);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(focused ? 1.8f : 1f);
        // The unfocused border is at half the surface alpha, e.g. 255 gives 128.
        paint.setColor(focused ? Color.argb(alpha, 227, 232, 240) : Color.argb(alpha * 128 / 255, 107, 114, 124));
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (focused && !outline) {
            rect.inset(2f, 2f);
            paint.setColor(Color.argb(alpha * 80 / 255, 255, 255, 255));
            paint.setStrokeWidth(.7f);
            canvas.drawRoundRect(rect, Math.max(1f, radius - 1f), Math.max(1f, radius - 1f), paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The value is stored for draw to apply per color rather than on the paint, and invalidateSelf
     * schedules a redraw.
     */
    @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
