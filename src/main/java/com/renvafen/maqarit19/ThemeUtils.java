/*
 * Resolves attributes of the current theme and derives two colours for the player controls from a
 * base colour: a black or white foreground, and an inactive tint. All methods are static and keep
 * no state.
 */
package com.renvafen.maqarit19;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Resolves theme attributes and derives the player controls' colours from them.
 */
final class ThemeUtils
{
	/** The resource a theme attribute points at, 0 when the theme has none. */
	static int getThemeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, a chain of attribute references is followed to the final resource
		// id.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The primary colour a theme resource sets. */
	static int getThemeColor(Context context, int themeRes)
	{
		TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorPrimary});
		// Black when the theme resource sets no colorPrimary.
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/** The colour a theme attribute of the current theme holds. */
	static int getColorAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.data;
		return 0;
	}

	/** White on a dark colour, black on a light one. */
	static int getContrastColor(int color)
	{
		// Weighted sum on a 0–255 scale. Pure red (255,0,0) gives 76.2, below 140, so white.
		// Yellow (255,255,0) gives 225.9, so black.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance < 140 ? Color.WHITE : Color.BLACK;
	}

	/** The active colour faded halfway towards the background colour. */
	static int getInactiveColor(int backgroundColor, int activeColor)
	{
		// Each channel is averaged with integer division. A white background with a black active
		// colour gives (127,127,127).
		return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2,
				(Color.green(backgroundColor) + Color.green(activeColor)) / 2,
				(Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
	}
}
