/*
 * Reads the theme's accent colour and the app's label from the given Context on each call, keeping
 * no state.
 */
package com.renvafen.maqarit19;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours and names the screens take from the app's theme and manifest.
 */
final class ThemeColors
{
	static int getAccentColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
		// A theme without colorAccent gives 0, which is fully transparent.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The app's name, which the share text falls back on; the colour does not change it. */
	static String getAppName(Context context, int color)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
