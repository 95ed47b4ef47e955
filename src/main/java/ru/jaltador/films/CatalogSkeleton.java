/*
 * Draws three rows of placeholder cards, each with a narrower caption bar beneath it, using five
 * columns on TV or landscape and two in portrait, and keeps itself out of accessibility.
 */
package ru.jaltador.films;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Placeholder grid of card shapes. */
final class CatalogSkeleton extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CatalogSkeleton(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        boolean tv = Ui.isTv(getContext());
        int columns = tv ? 5 : Ui.portrait(getContext()) ? 2 : 5;
        float gap = Ui.dp(getContext(), 10);
        // Width minus columns+1 gaps is split evenly: width 1000, gap 10 and five columns give
        // cards 188 wide and about 269 tall.
        float cardWidth = (getWidth() - gap * (columns + 1)) / columns;
        float cardHeight = cardWidth * 1.43f;
        paint.setColor(0xff181d25);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < columns; col++) {
                float left = gap + col * (cardWidth + gap);
                // The row stride adds a 28-unit band so each caption bar fits below its card.
                float top = gap + row * (cardHeight + gap + Ui.dp(getContext(), 28));
                canvas.drawRoundRect(left, top, left + cardWidth, top + cardHeight, 8, 8, paint);
                canvas.drawRoundRect(left, top + cardHeight + gap, left + cardWidth * .7f,
                        top + cardHeight + gap + Ui.dp(getContext(), 8), 3, 3, paint);
            }
        }
    }
}
