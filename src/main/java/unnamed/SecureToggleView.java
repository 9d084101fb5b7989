/*
 * Draws a round knob with an icon that the user can drag. The knob's position is kept as fractions
 * of the view's width and height, and it rests at (0.5, 0.8). A drag starts only on a touch near
 * the knob, follows the finger, and snaps the knob back to rest on release. Releasing the knob
 * more than 0.25 from rest hides the view and sets the owner's orientation to follow the sensor,
 * while show locks the orientation. onMeasure sets the view size, resets the knob and sets bounds,
 * and onDraw uses these values.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyPopup;

public final class SecureToggleView extends View
{
    public SmartNotifyPopup owner;
    public boolean enabled;
    public int iconWidth;
    public int iconHeight;
    /**
     * Static, so every instance shares the size from the most recent onMeasure.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Fractions of viewWidth and viewHeight, not pixels.
     */
    public float knobX;
    public float knobY;

    public final int safeColor;
    public final int alertColor;
    public final Paint paint;
    public final Bitmap secureIcon;
    public final Bitmap insecureIcon;
    public final Bitmap alertIcon;
    public Rect bounds;
    public boolean dragging;
    public GradientDrawable shadow;

    public SecureToggleView(SmartNotifyPopup host)
    {
        super(host, null);
        enabled = true;
        knobX = 0F;
        knobY = 0F;

        paint = new Paint();
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4F);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(240);

        alertColor = Color.rgb(255, 200, 200);
        safeColor = Color.rgb(200, 255, 200);
        secureIcon = BitmapFactory.decodeResource(getResources(), R.drawable.device_access_secure);

        insecureIcon = ViewUtils.tintBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.device_access_not_secure), safeColor);
        alertIcon = ViewUtils.tintBitmap(secureIcon, alertColor);

        // The shadow and the icon sizes are set only when both tinted icons exist. Otherwise
        // iconWidth and iconHeight stay 0.
        if(alertIcon != null && insecureIcon != null)
        {
            int colors[] = { Color.parseColor("#00000000"), Color.parseColor("#40000000") };
            shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            iconWidth = alertIcon.getWidth();
            iconHeight = alertIcon.getHeight();
        }
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
        enabled = true;

        if(owner != null)
            owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void hide()
    {
        setVisibility(View.GONE);
        enabled = false;

        if(owner != null)
            owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int iconW = iconWidth;
        float knobSize = iconW;
        // The distance from rest is measured in fractional units, so x and y are scaled
        // differently. For example, a knob at (0.5, 0.5) is 0.3 away from rest.
        float knobDistance = (float)Math.sqrt(
                (knobX - 0.5F) * (knobX - 0.5F) +
                        (knobY - 0.8F) * (knobY - 0.8F));

        int shadowColor = Color.argb(45, 0, 0, 0);
        int knobColor = Color.rgb(255, 255, 255);
        Bitmap icon = secureIcon;

        if(dragging)
        {
            //expand knob slightly and recolor
            knobColor = alertColor;
            knobSize *= 1.1F;
            icon = alertIcon;
        }

        // This check comes after the dragging block, so a knob far from rest shows the safe color
        // and icon even while it is dragged.
        if(knobDistance > 0.25F)
        {
            knobColor = safeColor;
            icon = insecureIcon;
            //hide shadow gradient
        }
        else  //show shadow gradient
        {
            shadow.setBounds(bounds);
            shadow.draw(canvas);
        }
        
        Paint p = paint;
        p.setColor(knobColor);
        // The radius is the icon width in pixels, or 1.1 times that while dragging. It is not
        // scaled by the view size.
        canvas.drawCircle(knobX * viewWidth, knobY * viewHeight, knobSize, p);

        //draw icon if available
        if(icon != null)
        {
            // The icon is centred on the knob. iconW / 2 uses integer division.
            canvas.drawBitmap(icon, knobX * viewWidth - iconW / 2, knobY * viewHeight - iconHeight / 2, p);
        }
    }

    @Override
    public void onMeasure(int x, int y)
    {
        // Each measure pass also moves the knob back to rest.
        viewWidth = View.MeasureSpec.getSize(x);
        viewHeight = View.MeasureSpec.getSize(y);
        knobX = 0.5F;
        knobY = 0.8F;
        bounds = new Rect(0, 0, viewWidth, viewHeight);

        super.onMeasure(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Move events change the knob only after a press on the knob started a drag.
        if(e.getAction() == MotionEvent.ACTION_MOVE && dragging)
        {
            knobX = e.getX() / (float)viewWidth;
            knobY = e.getY() / (float)viewHeight;
            invalidate();
        }
        if(e.getAction() == MotionEvent.ACTION_UP && dragging)
        {
            dragging = false;
            // Uses the same 0.25 threshold as onDraw, so the drop hides the view exactly when the
            // knob was drawn in the safe color. For example, a release at (0.5, 0.5) is 0.3 from
            // rest and hides the view.
            float distance = (float)Math.sqrt(  (knobX - 0.5F) * (knobX - 0.5F) +
                                                (knobY - 0.8F) * (knobY - 0.8F) );

            //hide the view if the knob is released far enough from its resting point
            if(distance > 0.25F)
            {
                hide();
            }
            // The knob returns to rest whether or not the view was hidden.
            knobX = 0.5F;
            knobY = 0.8F;
            invalidate();
        }
        if(e.getAction() == MotionEvent.ACTION_DOWN)
        {
            //the touch area reaches 1.2 times the icon size around the knob center
            Rect square = new Rect(
                    Math.round(knobX * viewWidth) - Math.round(iconWidth * 1.2F),
                    Math.round(knobY * viewHeight) - Math.round(iconHeight * 1.2F),
                    Math.round(knobX * viewWidth) + Math.round(iconWidth * 1.2F),
                    Math.round(knobY * viewHeight) + Math.round(iconHeight * 1.2F) );

            //start dragging the knob
            if(square.contains(Math.round(e.getX()), Math.round(e.getY())) )
            {
                dragging = true;
                invalidate();
            }

            invalidate();
        }

        // Every event is consumed, so this view keeps receiving the move and up events that follow
        // a down.
        return true;
    }
}
