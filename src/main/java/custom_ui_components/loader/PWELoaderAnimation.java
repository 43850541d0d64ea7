/*
 * Draws an open ring whose start angle follows the drawable level, so the level changes that a
 * ProgressBar animates turn it.
 */
package custom_ui_components.loader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A three-quarter ring that turns with the drawable's level, which an indeterminate ProgressBar
 * animates.
 */
public class PWELoaderAnimation extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public PWELoaderAnimation() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        // The stroke is a tenth of the smaller side. The square ring is then inset by that much so
        // the stroke stays inside the bounds. For example, 100x60 bounds give a size of 60, a
        // stroke of 6 and a ring 48 across.
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        ring.set(bounds.centerX() - size / 2, bounds.centerY() - size / 2, bounds.centerX() + size / 2, bounds.centerY() + size / 2);
        ring.inset(stroke, stroke);
        // Levels 0 to 10000 map to 0 to 360 degrees, so level 2500 starts the arc at 90 degrees.
        // The arc always sweeps 270 degrees.
        canvas.drawArc(ring, getLevel() * 360f / 10000f, 270, false, paint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true reports that the drawing changed after the invalidate.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The ring leaves most pixels uncovered, so the drawable is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
