/*
 * Stand-in for an obfuscated support-library helper that no served package has: b(item) starts the
 * refresh spinner on a menu item, a(item) stops it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
	public static void b(MenuItem item)
	{
		if (item != null)
			item.setActionView(com.renvafen.maqarit19.R.layout.refresh_progress);
	}

	public static void a(MenuItem item)
	{
		if (item != null)
			item.setActionView(null);
	}
}
