/*
 * Re-exposes the generated AspectRatioImageView styleable array under a nested Styleable class.
 */
package com.renvafen.maqarit19;

/**
 * The app's custom view attributes, in the index order the views read them.
 */
final class ViewAttributes
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
