package org.dmfs.dialogtoolbox.gradient;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class GradientBackgrounds
{

	/**
	 * Corner radii as x/y pairs for top-left, top-right, bottom-right, bottom-left, so only the
	 * right-hand corners are rounded, by 5 px.
	 */
	private final static float[] OUTER_RADII = new float[] { 0, 0, 5, 5, 5, 5, 0, 0 };


	/**
	 * Creates a gradient drawable that changes from the given color at full alpha to the same color at reduced alpha.
	 * 
	 * @param color
	 *            The color of the drawable.
	 * @return A {@link Drawable} filled with a linear gradient.
	 */
	public static Drawable createGradientDrawable(int color)
	{
		// Drop the caller's alpha so each gradient stop sets its own. For example, 0x80336699
		// becomes 0x336699, giving stops 0xff336699, 0xb4336699 and 0x96336699 (alpha 255, 180,
		// 150 from left to right).
		color = 0xffffff & color;
		int[] gradientColors = new int[] { color | 0xff000000, color | 0xb4000000, color | 0x96000000 };
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);

		background.setCornerRadii(OUTER_RADII);
		return background;
	}
}
