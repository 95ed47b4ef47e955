/*
 * Draws a focus selector as a soft glow: four widening translucent round-rect strokes and one
 * brighter thin line, all inset 6px from the bounds and scaled by the drawable's alpha.
 */
package ru.jaltador.films;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class GlowFocus extends Drawable {
 final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final RectF rect=new RectF();int alpha=255;
 /**
  * Corner radius is 22% of the height, capped at 18, so a 50px row gets 11. At full alpha the
  * outer stroke is 6.4px with alpha 10 and the inner one 1.6px with alpha 19.
  */
 public void draw(Canvas canvas){Rect bounds=getBounds();rect.set(bounds.left+6,bounds.top+6,bounds.right-6,bounds.bottom-6);float radius=Math.min(18f,bounds.height()*.22f);paint.setStyle(Paint.Style.STROKE);for(int i=4;i>0;i--){paint.setStrokeWidth(i*1.6f);paint.setColor(Color.argb(((4-i)*3+10)*alpha/255,0xcf,0xe1,0xf2));canvas.drawRoundRect(rect,radius,radius,paint);}paint.setStrokeWidth(1.1f);paint.setColor(Color.argb(alpha*115/255,0xe1,0xeb,0xf6));canvas.drawRoundRect(rect,radius,radius,paint);}
 public void setAlpha(int value){alpha=value;invalidateSelf();}public void setColorFilter(ColorFilter value){paint.setColorFilter(value);}public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
