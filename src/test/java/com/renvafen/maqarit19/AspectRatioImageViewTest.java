/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable, so every expected
 * height is half the width. Each view is built from an attribute set and measured directly with
 * chosen specs. With aspectMatch width, the height follows the width. With width|height, the
 * widthRatio share of an ancestor found through relativeViewId caps the width. When the height is
 * unbounded, or no ancestor has that id, the width alone decides.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * The same 2:1 drawable for every view, so a width of w must measure w/2 high.
	 */
	private static AspectRatioImageView view(AttributeSet attributes)
	{
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void keepsTheDrawablesRatioWithinAnAncestorsShare()
	{
		AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width").build());
		// An exact width of 300 gives a height of 300/2 = 150, well within the 1000 limit.
		byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.contentAdLayout);
		// The ancestor's 400-pixel layout width is what widthRatio takes its share of: 400 × 0.5 =
		// 200.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.relativeViewId, "@id/contentAdLayout").build());
		ancestor.addView(capped);
		// Up to 300 is allowed, but the 200 share wins, so the height is 200/2 = 100.
		capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}

	@Test
	public void anOpenHeightOrAnIdNoAncestorHasLeavesTheWidthInCharge()
	{
		AttributeSet bothWays = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.relativeViewId, "@id/contentAdLayout").build();
		AspectRatioImageView inScroll = view(bothWays);
		// An UNSPECIFIED height puts no bound on the view, so the exact width sets the size even
		// though width|height is set.
		inScroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, inScroll.getMeasuredWidth());
		assertEquals(150, inScroll.getMeasuredHeight());

		AspectRatioImageView inWindow = view(bothWays);
		// Inside an activity's content no ancestor carries contentAdLayout, so no cap applies and
		// 300 by 150 comes out.
		Robolectric.setupActivity(Activity.class).setContentView(inWindow);
		inWindow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, inWindow.getMeasuredWidth());
		assertEquals(150, inWindow.getMeasuredHeight());
	}
}
