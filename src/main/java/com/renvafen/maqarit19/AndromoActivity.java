/*
 * Gives the app's screens one start-up path: onCreate lets the screen set its own layout, then
 * hides the action bar unless the screen turns its toolbar on. Screens answer the abstract
 * questions about themselves, and ParentChecker reads their parent class names to decide whether
 * an Up target exists. The framework's retained-object call is routed to a hook that screens can
 * override.
 */
package com.renvafen.maqarit19;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate sets the screen's own content view, and the action bar shows
 * the title the screen gives with setToolbarTitle.
 */
public abstract class AndromoActivity extends Activity
{
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout is set after super.onCreate, so the window exists, and before the action bar
		// is looked up.
		setContentView();

		ActionBar actionBar = getActionBar();
		// getActionBar gives null under a theme without an action bar; then nothing is hidden.
		if (actionBar != null && !isToolbarEnabled())
			actionBar.hide();
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/** Called once the toolbar's colours are known; -1 means a colour is not given. */
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch)
	{
		// The inflater and showSearch are not used here; Activity's default menu handling decides
		// the result.
		return super.onCreateOptionsMenu(menu);
	}

	/** Hands the screens' retained object through a configuration change. */
	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	public static class ParentChecker
	{
		/** A screen's parent is reachable when its parent list names another screen of the app. */
		public boolean isReachable(Activity activity, String style)
		{
			if (activity instanceof AndromoActivity)
			{
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
				{
					// One name other than the screen's own class is enough; an empty list, or one
					// naming only the screen itself, gives false.
					if (!name.equals(activity.getClass().getName()))
						return true;
				}
			}
			return false;
		}
	}
}
