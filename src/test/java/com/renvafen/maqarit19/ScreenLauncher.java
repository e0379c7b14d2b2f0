/*
 * Starts the activity named by the screen property the way the launcher does, prints its action
 * bar title and its visible texts, and draws its decor view into a PNG under target. Host starts
 * the screen and flattens views to text. A screen with a R.id.recycler list prints one line per
 * row, then prints the remaining controls. Any other screen prints all its texts at once.
 */
package com.renvafen.maqarit19;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the screen named by -Dscreen (Audio535554, Audio535555 or Facebook68529) as the launcher
 * would, prints its title, its texts and list rows, and writes a PNG of its window to
 * target/SCREEN.png. Not part of the plain test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class ScreenLauncher
{
	@Test
	public void launch() throws Exception
	{
		// With no -Dscreen the default is Audio535554. An unknown name makes Class.forName throw,
		// and a class that is not an Activity makes asSubclass throw.
		String name = System.getProperty("screen", "Audio535554");
		Host host = new Host();
		Class<? extends Activity> type = Class.forName("com.renvafen.maqarit19." + name).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
		Activity screen = host.start(type, intent).get();

		System.out.println("Title: " + screen.getActionBar().getTitle());
		View content = screen.findViewById(android.R.id.content);
		RecyclerView list = screen.findViewById(R.id.recycler);
		if (list != null)
		{
			for (String row : Host.rows(list))
				System.out.println("Row: " + row);
			// Hiding the list keeps its rows, already printed, out of the controls text. It is
			// made visible again before drawing so that the PNG still shows it.
			list.setVisibility(View.GONE);
			System.out.println("Controls: " + Host.texts(content));
			list.setVisibility(View.VISIBLE);
		}
		else
			System.out.println("Texts: " + Host.texts(content));

		View window = screen.getWindow().getDecorView();
		// Bitmap.createBitmap throws when the width or height is zero, so the window must already
		// be laid out with a real size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if no target
		// folder exists there.
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + png.getAbsolutePath());
		host.close();
	}
}
