/*
 * Animated drawable that paints a vertical gradient, then an optional blurred, centre-cropped
 * background bitmap, then rising particles drawn as circles or as a text string. Each draw works
 * out the frame step, respawns particles when the canvas size changes, and moves each particle up
 * by elapsed time. Once a particle leaves the top it is recycled below the screen. invalidateSelf
 * keeps frames coming while active, or while any particle is still visible. setText switches to
 * text particles and fixes their size, speed, count and alpha; setBackgroundBitmap blurs the
 * bitmap once so draw only has to crop it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public final class ParticleDrawable extends Drawable
{
	public Paint paint;
	public int lastWidth;
	public int lastHeight;
	public int particleCount;
	public int color;
	public int startColor;
	public int endColor;
	public int size;
	public int speed;
	public String text;
	public boolean active;
	public ThemeColors[] particles;
	public Bitmap background;
	public float aspectRatio;
	public int speedFactor;
	/**
	 * Time of the previous frame in ms; 0 makes the next draw treat the frame as 20 ms long.
	 */
	public long lastFrameTime;

	/**
	 * True while any particle was drawn in the last frame, so the animation keeps running after
	 * active is cleared until every particle has gone.
	 */
	public boolean needsRedraw;
	public boolean lightBackground;
	/**
	 * Alpha used for the background bitmap only; setAlpha ignores its argument, so only direct
	 * assignment changes it.
	 */
	public int alpha;

	public ParticleDrawable()
	{
		aspectRatio = 1;
		speedFactor = 1;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public static int randomColor(boolean not_faded)
	{
		// Alpha falls in 30..100; the faded variant uses one grey level for all three channels.
		int alpha = randomInt(70) + 30;
		if (not_faded) return Color.argb(alpha, randomInt(255), randomInt(255), randomInt(255));
		int color = randomInt(255);
		return Color.argb(alpha, color, color, color);
	}

	public static int randomInt(int numberLimit)
	{
		// Rounding a value in [0, limit) gives 0..limit inclusive, with the two ends half as
		// likely; limit 8 gives 0..8.
		return Math.round(((float) Math.random()) * numberLimit);
	}

	public final void spawnParticles(int width, int height)
	{
		if (!active) return;
		// The array is sized once, so a later change to particleCount has no effect while
		// particles is non-null.
		if (particles == null) particles = new ThemeColors[Math.round(particleCount)];

		for (int i = 0; i < particles.length; i++)
		{
			ThemeColors particle = new ThemeColors();
			// Radius is speed*speedFactor plus up to size*speedFactor; with the text defaults 10
			// and 20 it is 10..30.
			particle.radius = speed * speedFactor + randomInt(size * speedFactor);
			// x keeps two radii clear of each edge: width 400 and radius 20 give x in 40..360.
			particle.x = particle.radius * 2 + randomInt(width - particle.radius * 4);
			// Circle particles start from two-thirds of the height down to below the bottom
			// (height 300 gives 200..500); text particles start anywhere in 0..height.
			particle.y = (text == null ? height / 3 * 2 : 0) + randomInt(height);
			particle.velocity = 4 + randomInt(8);
			particle.fade = 0;
			resetParticle(particle);
			particles[i] = particle;
		}
	}

	public final void resetParticle(ThemeColors particle)
	{
		// The generated colours are not used
		randomColor(true);
		randomColor(false);
	}

	@Override
	public final void draw(Canvas canvas)
	{
		canvas.drawColor(Color.TRANSPARENT);

		long now = System.currentTimeMillis();
		// A first frame, or a gap over 50 ms, is clamped to a 20 ms step so particles don't jump
		// after a pause.
		if (lastFrameTime == 0 || now - lastFrameTime > 50) lastFrameTime = now - 20;

		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Rect bounds = new Rect(0, 0, width, height);
		if (lastHeight != bounds.height() || lastWidth != bounds.width())
		{
			// The gradient is rebuilt only on a size change; endColor holds from 0.7 of the height
			// (light background) or 0.9 down to the bottom.
			paint.setShader(new LinearGradient(0, 0, 0, bounds.height(), new int[]{startColor, endColor, endColor}, new float[]{0.0F, lightBackground ? 0.7F : 0.9F, 1.0F}, Shader.TileMode.CLAMP));
			lastHeight = bounds.height();
			lastWidth = bounds.width();
			spawnParticles(bounds.width(), bounds.height());
		}

		// Full alpha for the gradient is needed because the background and particle colours change
		// the paint's alpha.
		paint.setAlpha(0xff);
		canvas.drawRect(bounds, paint);

		if (background != null) // Draw a background only if it exists
		{
			int backgroundWidth = background.getWidth();
			int backgroundHeight = background.getHeight();

			// Crop the bitmap to the aspect ratio of the bounds, centred
			float aspectRatio = ((float) bounds.height()) / bounds.width();
			if (aspectRatio == 0) aspectRatio = 1;
			// Example: a 1000x800 bitmap into 400x600 bounds gives ratio 1.5 and scaledHeight 1500
			// > 800, so the width becomes 533 and the source is 533x800 offset to x 233.
			int scaledHeight = Math.round(backgroundWidth * aspectRatio);
			if (scaledHeight > backgroundHeight)
				backgroundWidth = Math.round(backgroundHeight / aspectRatio);
			else backgroundHeight = scaledHeight;
			Rect source = new Rect(0, 0, backgroundWidth, backgroundHeight);
			source.offsetTo((background.getWidth() - backgroundWidth) / 2, (background.getHeight() - backgroundHeight) / 2);

			paint.setAlpha(alpha);
			canvas.drawBitmap(background, source, bounds, paint);
		}

		if (active || needsRedraw)
		{
			if (particles == null) spawnParticles(lastWidth, lastHeight);

			if (particles != null) // Must check against null since particles might not be initialized yet
			{
				needsRedraw = false;
				for (int i = 0; i < particles.length; i++)
				{
					ThemeColors particle = particles[i];
					boolean visible = false;
					int particleColor = color;
					int particleSize = particle.radius;
					// Only particles overlapping the range -radius..lastHeight+radius are drawn.
					if (particle.y < lastHeight + particleSize && particle.y + particleSize > 0)
					{
						int particleAlpha = particle.fade;
						// reduceAlpha takes the share of alpha to remove, so a new particle (fade 0) is
						// drawn fully transparent and reaches the colour's own alpha as fade rises.
						if (particleAlpha < 0xff) particleColor = ViewUtils.reduceAlpha(particleColor, 0xff - particleAlpha);
						paint.setColor(particleColor);
						if (text != null)
						{
							paint.setTextSize(particleSize);
							// Text is shifted left by half its estimated width, the radius (its
							// text size) times the width/height ratio measured in setText.
							canvas.drawText(text, particle.x - particle.radius * aspectRatio / 2, particle.y, paint);
						}
						else canvas.drawCircle(particle.x, particle.y, particleSize, paint);
						needsRedraw = true;
						visible = true;
					}

					// A particle fully above the top is moved down by 1.5 heights plus its new
					// radius and given a fresh speed, size and x; when inactive it is left where
					// it is.
					if (particle.y + particle.radius < 0 && active)
					{
						particle.velocity = 4 + randomInt(8);
						particle.radius = speed * speedFactor + randomInt(size * speedFactor);
						particle.x = particle.radius * 2 + randomInt(lastWidth - particle.radius * 4);
						particle.y += particle.radius + Math.round(lastHeight * 1.5F);
						resetParticle(particle);
					}
					int particleAlpha = particle.fade;
					// Fade rises by 5 per frame and caps at 255, so a new particle takes 51 frames
					// to reach full colour.
					if (particleAlpha < 0xff)
					{
						particle.fade = particleAlpha += 5;
						if (particle.fade > 0xff) particle.fade = 0xff;
					}
					// A 20 ms frame raises a particle by its velocity in pixels; when inactive,
					// particles off screen stop moving.
					if (active || visible)
						particle.y -= (now - lastFrameTime) / 20.0F * particle.velocity;
				}
			}
			invalidateSelf();
		}
		lastFrameTime = now;
	}

	@Override
	public final void setAlpha(int ignored)
	{
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter)
	{
	}

	@Override
	public final int getOpacity()
	{
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

	public final void setText(String t, boolean is_active)
	{
		active = is_active;
		text = t;
		// Resetting the frame time makes the next draw use a 20 ms step.
		lastFrameTime = 0;
		if (!ViewUtils.isEmpty(text))
		{
			size = 20;
			speed = 10;
			particleCount = 20;
			// Keeps the RGB of color and forces its alpha to 0x70.
			color = (color & 0x00ffffff) | 0x70000000;

			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(size);
			Rect bounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			// An empty measurement leaves the previous aspectRatio, initially 1.
			if (bounds.height() > 0 && bounds.width() > 0)
			{
				aspectRatio = ((float) bounds.width()) / bounds.height();
			}
		}
	}

	public final void setBackgroundBitmap(Bitmap bitmapIn)
	{
		if (bitmapIn != null) // Set up the new background if it exists, else finish
		{
			// The blur runs on a mutable copy, so bitmapIn itself is unchanged.
			Bitmap sides = bitmapIn.copy(bitmapIn.getConfig(), true);
			background = sides;
			boolean top = ViewUtils.csSkLocale;

			final int bottom = sides.getWidth();
			final int right = sides.getHeight();
			int[] left = new int[bottom * right];
			sides.getPixels(left, 0, bottom, 0, 0, bottom, right);

			// Blur by averaging the eight neighbours at distance 2, then 1
			int i = 2;

			// Two passes, at distance 2 and then 1. Each inner pixel becomes the per-channel mean
			// of its eight neighbours at that distance, with alpha forced opaque. A border i
			// pixels wide is left unchanged, and the array is updated in place, so later pixels
			// see earlier results.
			while (i >= 1)
			{
				for (int j = i; j < right - i; ++j)
					for (int k = i; k < bottom - i; ++k)
					{
						int above = (j - i) * bottom + k;

						int a0 = left[above - i];
						int a1 = left[above + i];
						int a2 = left[above];
						int a3 = left[(k - i) + (j + i) * bottom];
						int a4 = left[(k + i) + (j + i) * bottom];
						int a5 = left[(k) + (j + i) * bottom];
						int a6 = left[k - i + j * bottom];
						int a7 = left[k + i + j * bottom];
						// Each channel is masked, summed over eight neighbours and shifted right
						// by 3 to divide by 8; masking after the shift drops bits that move down
						// into the channel below.
						left[k + j * bottom] = -16777216 | (a0 & 255) + (a1 & 255) + (a2 & 255) + (a3 & 255) + (a4 & 255) + (a5 & 255) + (a6 & 255) + (a7 & 255) >> 3 & 255 | (a0 & 65280) + (a1 & 65280) + (a2 & 65280) + (a3 & 65280) + (a4 & 65280) + (a5 & 65280) + (a6 & 65280) + (a7 & 65280) >> 3 & 65280 | (a0 & 16711680) + (a1 & 16711680) + (a2 & 16711680) + (a3 & 16711680) + (a4 & 16711680) + (a5 & 16711680) + (a6 & 16711680) + (a7 & 16711680) >> 3 & 16711680;
					}
				i /= 2;
			}

			sides.setPixels(left, 0, bottom, 0, 0, bottom, right);
		}
		else background = null; // Set the background to null
	}
}
