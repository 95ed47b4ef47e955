/*
 * Draws text with a thin black outline: onDraw first strokes the layout by hand with the view's
 * own paint, then switches the paint back to fill and lets TextView draw the normal text on top.
 */
package ru.jaltador.films;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

final class OutlinedText extends TextView {
    /**
     * Sets the fixed style for labels: theme text color, 12sp bold medium sans-serif, no extra
     * font padding.
     */
    OutlinedText(Context context) { super(context); setTextColor(Ui.TEXT); setTextSize(12f); setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        setIncludeFontPadding(false); setLayerType(LAYER_TYPE_SOFTWARE, null); }
    @Override protected void onDraw(Canvas canvas) {
        if (getLayout() == null) return;
        // Saves the stroke width so the fill pass below uses the paint's original width.
        TextPaintState state = new TextPaintState(getPaint());
        getPaint().setStyle(Paint.Style.STROKE); getPaint().setStrokeJoin(Paint.Join.ROUND);
        getPaint().setStrokeWidth(Ui.dp(getContext(), .8f)); getPaint().setColor(Color.BLACK);
        // Translating by the same padding TextView applies keeps the outline aligned with the text
        // drawn by super.onDraw.
        canvas.save(); canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop()); getLayout().draw(canvas); canvas.restore();
        getPaint().setStyle(Paint.Style.FILL); getPaint().setStrokeWidth(state.width); super.onDraw(canvas);
    }
    /**
     * Holds only the stroke width; the style is reset explicitly after the outline pass.
     */
    static class TextPaintState { float width; TextPaintState(Paint paint) { width = paint.getStrokeWidth(); } }
}
