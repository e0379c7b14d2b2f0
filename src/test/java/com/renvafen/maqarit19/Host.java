/*
 * Keeps one controller per service class, plus every activity controller it started, so all the
 * app's components share the same instances. post calls onStartCommand on the service named by an
 * intent's explicit component. finishWork drains an IntentService's looper and drops a service
 * that stopped itself. deliver does both. settle alternates idling the main looper with delivering
 * the next started service intent until none is pending. close finishes every screen, settles,
 * destroys the remaining services and resets the async task executor.
 */
package com.renvafen.maqarit19;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the device for the app under Robolectric: runs each service the app starts as
 * one running instance (an IntentService's worker until it is idle), connects bindService to the
 * real AudioService and AudioCacheService, and lets the main looper deliver broadcasts.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Insertion order keeps close destroying services in the order they were created.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Raised before every onStartCommand, so each command gets a new start id, the first being 1.
	 */
	private int startId;

	Host() throws Exception
	{
		// Statics outlive a test; the app's own start from scratch.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Audio535554_PlaylistManager.setCurrentPlaylist(null);
		Audio535555_PlaylistManager.setCurrentPlaylist(null);
		// Every source plays for a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Lookups run as they are started; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The screens bind AudioService with its START intent, or with a PLAY intent before that.
		ComponentName audio = new ComponentName(app, AudioService.class);
		// service(...) creates the one AudioService up front, so screens binding with either
		// intent and the tests all see the same object.
		for (String action : List.of("START", "PLAY"))
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.renvafen.maqarit19.audio.action." + action, null, app, AudioService.class), audio,
					service(AudioService.class).onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		// Creates and runs onCreate only on the first request for a class. Later calls get the
		// same instance until finishWork drops it.
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null)
		{
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
		}
		return (T) controller.get();
	}

	<T extends Activity> ActivityController<T> start(Class<T> type, Intent intent)
	{
		// setup() takes the activity through create, start, resume and visible before pending work
		// is settled.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/** Leaves a screen for good, from whatever state it is in. */
	void finish(ActivityController<?> screen)
	{
		// Screens that are already destroyed are skipped, so close can call this on screens a test
		// finished itself.
		if (screen.get().isDestroyed())
			return;
		try
		{
			screen.pause();
		}
		catch (IllegalStateException alreadyPaused)
		{
			// stopped before
		}
		try
		{
			screen.stop();
		}
		catch (IllegalStateException alreadyStopped)
		{
			// stopped before
		}
		screen.destroy();
		settle();
	}

	/** Delivers every started service intent and broadcast until nothing more is pending. */
	void settle()
	{
		while (true)
		{
			// The main looper is idled first, since broadcasts and posted work may start further
			// services. The loop ends only when nothing is queued after an idle.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			deliver(intent);
		}
	}

	/** Hands an intent to its service, lets its worker finish, and ends a service that stopped itself. */
	void deliver(Intent intent)
	{
		finishWork(post(intent));
	}

	/** Hands an intent to its service without waiting for its worker. */
	Class<? extends Service> post(Intent intent)
	{
		try
		{
			// The class comes from the intent's explicit component, so every intent given here
			// must name one. An unknown class fails the test.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(type).onStartCommand(intent, 0, ++startId);
			return type;
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	void finishWork(Class<? extends Service> type)
	{
		Service service = service(type);
		try
		{
			// An IntentService handles commands on its own looper. Idling that looper, read from
			// mServiceLooper by reflection, waits until every queued command has been handled.
			if (service instanceof IntentService)
			{
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		// An IntentService stops itself once its queue is done. Such a service is destroyed and
		// forgotten, so the next post creates a new instance.
		if (shadowOf(service).isStoppedBySelf())
			running.remove(type).destroy();
	}

	/** The rows a track list shows: each row's texts joined by " | ". */
	static List<String> rows(RecyclerView list)
	{
		List<String> rows = new ArrayList<>();
		// Only the rows laid out as children are read, not every item of the adapter.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)));
		return rows;
	}

	static String texts(View view)
	{
		// A TextView gives its text. A group joins the non-empty texts of its visible children
		// depth-first, so hidden or empty views add no separator. Any other view gives "".
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		List<String> parts = new ArrayList<>();
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View child = ((ViewGroup) view).getChildAt(i);
				if (child.getVisibility() == View.VISIBLE)
				{
					String text = texts(child);
					if (!text.isEmpty())
						parts.add(text);
				}
			}
		}
		return String.join(" | ", parts);
	}

	void close()
	{
		// Screens close before services are destroyed, so whatever they start while closing is
		// still delivered to running services.
		for (ActivityController<?> screen : screens)
			finish(screen);
		settle();
		for (ServiceController<? extends Service> controller : running.values())
			controller.destroy();
		// Puts back the executor the constructor overrode.
		ShadowPausedAsyncTask.reset();
	}
}
