/*
 * Drawable wrapper that loads a vector resource named "glyph_" plus an icon name and draws it
 * within its own bounds. init must be called once, from LuxActivity, before any icon is built.
 * Unknown names fall back to glyph_info, and alpha and colour filters are passed on to the wrapped
 * drawable.
 */
package ru.jaltador.films;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class LuxIcon extends Drawable {
    static void init(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    static Resources resources;
    static String packageName;

    final Drawable vector;

    LuxIcon(String name) {
        int resource = resources.getIdentifier("glyph_" + name, "drawable", packageName);
        if (resource == 0) resource = R.drawable.glyph_info;
        // mutate gives this icon its own state, so alpha or a colour filter set on it does not
        // change other drawables loaded from the same resource.
        vector = resources.getDrawable(resource, null).mutate();
    }

    @Override
    public void draw(Canvas canvas) {
        vector.setBounds(getBounds());
        vector.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        vector.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        vector.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * -1 means no intrinsic size, so the icon fills whatever bounds the view gives it.
     */
    @Override public int getIntrinsicWidth() { return -1; }
    @Override public int getIntrinsicHeight() { return -1; }
}
