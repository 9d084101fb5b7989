/*
 * draw works out the corner radii and the bottom gap from borderType, joinNext and cornerRadius on
 * every call, then fills one rounded path. setColors chooses the fill and highlight colours for a
 * theme, and highlighted picks between them at draw time.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of a list row: a filled rectangle whose corners are rounded by borderType, so the rows
 * of one group draw as one rounded block. borderType 3 rounds the top corners (first row of a
 * group), 2 the bottom ones (last row), 4 none (a middle row) and any other value all four (a row
 * on its own). A row that ends a group leaves a gap of two strokeWidth units below it, unless
 * joinNext joins it to the row below.
 */
public final class ContactAvatarDrawable extends Drawable {

    public int borderType = -1;
    /** One dp in pixels; the unit of the gap between groups. */
    public int strokeWidth = 1;
    /**
     * Radius in pixels of each rounded corner, used for both axes.
     */
    public float cornerRadius;
    /** Pixels left free on the left, where the row's content starts. */
    public int offsetX;
    public boolean highlighted;
    public boolean joinNext;
    public int fillColor = Color.WHITE;
    public int highlightColor = Color.LTGRAY;
    /**
     * paint, path and rect are reused by every draw.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF rect = new RectF();

    /**
     * colors lists the fill colours, separated by commas, semicolons or spaces: the light fill,
     * the dark fill, the light highlight and the dark highlight. Entries that are missing or not
     * colours keep the default for the theme.
     */
    public final void setColors(String colors, boolean dark) {
        // The theme defaults are restored first, so colours from an earlier call never linger when
        // colors is null or has too few entries.
        fillColor = dark ? 0xFF202020 : Color.WHITE;
        highlightColor = dark ? 0xFF303030 : 0xFFF0F0F0;
        if (colors == null) {
            return;
        }
        // Example: "#FFFFFF, #000000" with dark true gives fill #000000 from index 1, and the dark
        // default highlight 0xFF303030 because there is no index 3. Trimming first stops leading
        // spaces from producing an empty first entry.
        String[] parts = colors.trim().split("[,; ]+");
        int index = dark ? 1 : 0;
        fillColor = parseColor(parts, index, fillColor);
        highlightColor = parseColor(parts, index + 2, highlightColor);
    }

    /**
     * Returns fallback when index is past the end or the entry is not a colour Color.parseColor
     * accepts.
     */
    public static int parseColor(String[] parts, int index, int fallback) {
        if (index < parts.length) {
            try {
                return Color.parseColor(parts[index]);
            } catch (IllegalArgumentException e) {
            }
        }
        return fallback;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float r = cornerRadius;
        float top = 0, bottom = 0;
        switch (borderType) {
            case 2:
                bottom = r;
                break;
            case 3:
                top = r;
                break;
            case 4:
                break;
            default:
                top = r;
                bottom = r;
                break;
        }
        // Only a row with rounded bottom corners can end a group; types 3 and 4 never leave a gap.
        boolean groupEnd = bottom > 0 && !joinNext;
        if (joinNext) {
            bottom = 0;
        }
        // With strokeWidth 3, a group-ending row loses 6 px at the bottom, which shows as the gap.
        // offsetX moves only the left edge.
        rect.set(bounds.left + offsetX, bounds.top, bounds.right,
                bounds.bottom - (groupEnd ? 2 * strokeWidth : 0));
        path.reset();
        // Eight radii give x and y for each corner, clockwise from top-left, so the first four
        // round the top and the last four the bottom.
        path.addRoundRect(rect, new float[] { top, top, top, top, bottom, bottom, bottom, bottom }, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highlighted ? highlightColor : fillColor);
        canvas.drawPath(path, paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        // The left offset, the gap and the rounded corners leave parts of the bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
