/*
 * draw paints layers in order, each over the last: fill, picture, gradient, overlay, frame.
 * setImage and setBitmap only store the picture sources and request a redraw. draw chooses the
 * file picture over the avatar on each call. The colour, alpha and size fields are public and are
 * read on every draw; changing them does not invalidate the drawable.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Window background of the call screen: the background colour, the caller's picture faded in at
 * imageAlpha, a gradient of the accent colour from the top at gradientAlpha, the overlay tint and a
 * rounded frame in the accent colour. cornerRadius and padding count in strokeWidth units (one dp).
 */
public final class CallBackgroundDrawable extends Drawable {

    public int backgroundColor;
    public int accentColor;
    public int overlayColor;
    public int imageAlpha;
    public int gradientAlpha;
    public int cornerRadius;
    public int padding;
    public int strokeWidth = 1;
    public boolean darkTheme;
    /**
     * Created on the first draw and reset at the start of each one, so no setting carries over
     * from an earlier draw.
     */
    public Paint paint;
    /** Path of the background picture last set, or null. */
    public String imagePath;
    public Bitmap image;
    public Bitmap avatar;
    public boolean showImage;
    /**
     * source and target are reused on every draw rather than allocated each time.
     */
    public final Rect source = new Rect();
    public final RectF target = new RectF();

    /**
     * Picks the background picture: the file at path when it can be read, else the caller's avatar.
     * show switches the picture on or off.
     */
    public final void setImage(String path, boolean show) {
        // The file is decoded only when the path changes, so repeated calls with the same path
        // keep the decoded bitmap. decodeFile gives null for a file it cannot read, and draw then
        // falls back to the avatar.
        if (path == null ? imagePath != null : !path.equals(imagePath)) {
            imagePath = path;
            image = ViewUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        }
        showImage = show;
        invalidateSelf();
    }

    /**
     * The caller's avatar, shown when no picture file is set.
     */
    public final void setBitmap(Bitmap bitmap) {
        avatar = bitmap;
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
        }
        Rect bounds = getBounds();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        canvas.drawRect(bounds, paint);

        Bitmap bitmap = image != null ? image : avatar;
        if (showImage && bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Centre crop: the picture fills the bounds and keeps its aspect ratio.
            float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            // Worked crop: bounds of 1080x1920 and a 500x500 picture give scale max(2.16, 3.84) =
            // 3.84. The source is then 281x500, starting at x 109, y 0.
            int w = Math.round(bounds.width() / scale);
            int h = Math.round(bounds.height() / scale);
            int left = (bitmap.getWidth() - w) / 2;
            int top = (bitmap.getHeight() - h) / 2;
            source.set(left, top, left + w, top + h);
            target.set(bounds);
            paint.setFilterBitmap(true);
            paint.setAlpha(imageAlpha);
            canvas.drawBitmap(bitmap, source, target, paint);
            // Alpha goes back to opaque before the next layers are drawn.
            paint.setAlpha(255);
        }

        if (gradientAlpha > 0) {
            // gradientAlpha becomes the alpha byte of the accent colour. For example, 128 starts
            // half-opaque at the top and fades to fully transparent halfway down; CLAMP keeps the
            // lower half transparent.
            int start = (accentColor & 0x00FFFFFF) | (gradientAlpha << 24);
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + bounds.height() / 2f, start,
                    accentColor & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
        }

        // setColor also sets the paint alpha, so the overlay's own alpha decides how much of the
        // layers below shows through.
        paint.setColor(overlayColor);
        canvas.drawRect(bounds, paint);

        if (strokeWidth > 0) {
            // padding 8 with strokeWidth 3 gives an inset of 24 px; cornerRadius is scaled the
            // same way.
            float inset = padding * strokeWidth;
            float radius = cornerRadius * strokeWidth;
            target.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // The frame is drawn in the accent colour, lighter on a dark theme.
            paint.setColor((accentColor & 0x00FFFFFF) | (darkTheme ? 0x60000000 : 0x40000000));
            // The frame alpha is 0x60 (96 of 255) on a dark theme and 0x40 (64) otherwise.
            canvas.drawRoundRect(target, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * draw starts by filling the whole bounds with backgroundColor.
     */
    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
