/*
 * Builds the brand row, a square icon followed by a wordmark that fills the remaining width. The
 * constructor sizes both children from size and the row from width and size, each passed through
 * Ui.dp. wordmark is static, so it can also be used on its own. Its view replaces normal TextView
 * drawing with its own onDraw, which paints the fixed text twice: first as a translucent dark copy
 * shifted down, then in a vertical white-to-grey gradient, shrunk when needed to fit the view
 * width.
 */
package ru.jaltador.films;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BeaverBrand extends LinearLayout {
    BeaverBrand(Context context, int width, int size) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        setContentDescription("Beaver Films");
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.beaver_lux);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, new LayoutParams(Ui.dp(context, size), Ui.dp(context, size)));

        TextView text = wordmark(context, size * 0.34f);
        // Zero width with weight 1 lets the wordmark take whatever width is left after the icon
        // and its left margin.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        textParams.leftMargin = Ui.dp(context, 5);
        addView(text, textParams);
        setLayoutParams(new LayoutParams(Ui.dp(context, width), Ui.dp(context, size)));
    }

    static TextView wordmark(Context context, float textSize) {
        TextView view = new TextView(context) {
            // One Paint is kept per view and reused on every frame; only its size, colour and
            // shader change between passes.
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
                // The text size is reset from the view on every draw, so the fit-to-width shrink
                // below never compounds across frames.
                paint.setTextSize(getTextSize());
                float measured = paint.measureText("BEAVER FILMS");
                // Scales the size by width over measured width; e.g. 300 px of text in a 240 px
                // view is drawn at 80% of the set size.
                if (measured > getWidth()) paint.setTextSize(paint.getTextSize() * getWidth() / measured);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Ascent is negative, so this centres the glyph box vertically: height 40, ascent
                // -30 and descent 8 give baseline 31.
                float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2f;
                float x = (getWidth() - paint.measureText("BEAVER FILMS")) / 2f;
                // Clears any gradient left on the paint so the shifted copy is drawn in flat
                // translucent black.
                paint.setShader(null);
                paint.setColor(0xb0000000);
                canvas.drawText("BEAVER FILMS", x, baseline + Ui.dp(context, 1), paint);
                paint.setColor(Color.WHITE);
                paint.setShader(new LinearGradient(0, baseline + metrics.ascent, 0, baseline + metrics.descent,
                        new int[]{0xffffffff, 0xffcdd2d9, 0xff87909b}, new float[]{0f, .60f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawText("BEAVER FILMS", x, baseline, paint);
                paint.setShader(null);
            }
        };
        view.setText("BEAVER FILMS");
        // The size is set with TextView's default sp unit, and onDraw reads it back in pixels
        // through getTextSize.
        view.setTextSize(textSize);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        view.setContentDescription("Beaver Films");
        return view;
    }
}
