/*
 * Draws a placeholder poster: a solid rectangle over the bounds and, when built with error set, a
 * bundled bitmap scaled to fit and centred on it. The bitmap is decoded once in RGB_565 and shared
 * between instances through a static weak reference guarded by the class lock. Alpha and colour
 * filter go to the one paint used for both the fill and the bitmap.
 */
package ru.jaltador.films;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

final class StolenPoster extends Drawable {

    /**
     * Held weakly so the shared bitmap can be reclaimed once no instance holds it in image; it is
     * decoded again on the next error poster after that.
     */
    static WeakReference<Bitmap> cached = new WeakReference<>(null);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF target = new RectF();
    final boolean error;
    Bitmap image;

    StolenPoster(Context context, boolean error) {
        this.error = error;
        // The lock makes the cache check and the decode one step, so two threads creating error
        // posters at once do not both decode.
        if (error) synchronized (StolenPoster.class) {
            image = cached.get();
            if (image == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.poster_stolen, options);
                cached = new WeakReference<>(image);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Keeps the alpha that setAlpha gave the paint.
        paint.setColor(paint.getAlpha() << 24 | 0x141A22);
        canvas.drawRect(bounds, paint);
        if (error && image != null) {
            // Fit-inside scale: for 400x600 bounds and a 200x200 image, min(2, 3) = 2, so the
            // image is drawn 400x400 with 100 px of fill above and below.
            float scale = Math.min(bounds.width() / (float) image.getWidth(), bounds.height() / (float) image.getHeight());
            float width = image.getWidth() * scale;
            float height = image.getHeight() * scale;
            target.set(
                    bounds.exactCenterX() - width / 2,
                    bounds.exactCenterY() - height / 2,
                    bounds.exactCenterX() + width / 2,
                    bounds.exactCenterY() + height / 2
            );
            canvas.drawBitmap(image, null, target, paint);
        }
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
