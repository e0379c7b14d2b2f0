/*
 * Checks the Facebook68529 web screen by calling the WebViewClient, WebChromeClient and
 * DownloadListener that the screen set on its web view, through Robolectric's ShadowWebView, which
 * loads no pages itself. setUp starts a fresh screen through Host, and open() reads the screen,
 * web view and client again whenever a test starts a new one. The assertions look at the last
 * loaded URL, the next started activity, toasts and dialogs. installApp registers a fake activity
 * in the shadow package manager so that certain intents resolve.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The website screen, driven through its own WebViewClient and WebChromeClient as the web view calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
	/**
	 * This is the page URL passed to the callbacks; refresh and Retry are expected to load it
	 * again.
	 */
	private static final String HOME = "https://m.facebook.com/";
	private Host host;
	private ActivityController<Facebook68529> controller;
	private Facebook68529 screen;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		open(new Intent(host.app, Facebook68529.class));
	}

	private void open(Intent intent)
	{
		controller = host.start(Facebook68529.class, intent);
		screen = controller.get();
		webView = screen.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	/** An app that handles the intents of the given action and scheme. */
	private void installApp(String action, String scheme)
	{
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null)
			filter.addDataScheme(scheme);
		// The activity is added before its filter, because the filter is attached to an activity
		// the package manager already knows.
		android.content.ComponentName app = new android.content.ComponentName("some.app", "some.app.Main");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void opensItsPageAndSpinsWhileItLoads()
	{
		// The first page loaded is the URL held in the string resource, and JavaScript must be on.
		assertEquals(screen.getString(R.string.Facebook68529_webview_content), shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item shows an action view while a page loads and drops it once the page
		// finishes.
		client.onPageStarted(webView, HOME, null);
		assertNotNull(refresh.getActionView());
		client.onPageFinished(webView, HOME);
		assertNull(refresh.getActionView());

		host.finish(controller);
		open(new Intent(host.app, Facebook68529.class).putExtra("com.renvafen.maqarit19.NAVIGATION_PAGE", "/about.html"));
		assertEquals("file:///android_asset/Facebook68529/about.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheMatchingApps()
	{
		// Spaces are removed from dial numbers: "tel:+1 555 0123" starts ACTION_DIAL with
		// "tel:+15550123".
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0123"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550123", dial.getDataString());

		// These schemes start ACTION_VIEW with the link left unchanged.
		for (String link : List.of("mailto:a@b.example", "geo:0,0?q=here", "market://details?id=x", "vnd.youtube:abc"))
		{
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}

		// An sms: link opens a SENDTO intent rather than a view intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550123"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());

		installApp(Intent.ACTION_VIEW, "someapp");
		assertTrue(client.shouldOverrideUrlLoading(webView,
				"intent://open#Intent;scheme=someapp;package=some.app;end"));
		assertEquals("someapp://open", shadowOf(screen).getNextStartedActivity().getDataString());

		// Returning false leaves http(s) links to the web view, so no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void linksWithoutAnAppSayWhy()
	{
		// With checkActivities on, starting an intent that no activity matches throws, which is
		// what leads the screen to show these toasts.
		shadowOf(host.app).checkActivities(true);
		List<String> toasts = new ArrayList<>();
		// Each case pairs a link with the name of the string resource expected in the toast;
		// smsto: falls through to the general message.
		String[][] cases = {{"tel:5550123", "dialer_not_available"}, {"mailto:a@b.example", "no_email_clients_configured"},
				{"geo:0,0", "no_app_found_to_open_map_location"}, {"market://details?id=x", "no_app_found_to_open_market_link"},
				{"vnd.youtube:abc", "no_app_found_to_open_url"}, {"smsto:5550123", "no_app_found_to_open_url"}};
		for (String[] c : cases)
		{
			client.shouldOverrideUrlLoading(webView, c[0]);
			toasts.add(ShadowToast.getTextOfLatestToast());
			// The link is passed as the assertion message, so a failure names the case that
			// failed.
			assertEquals(c[0], screen.getString(screen.getResources().getIdentifier(c[1], "string", screen.getPackageName())),
					ShadowToast.getTextOfLatestToast());
		}
		// No app handles the scheme "nothing", so the message is formatted with "open", the host
		// part of the URI.
		client.shouldOverrideUrlLoading(webView, "intent://open#Intent;scheme=nothing;end");
		assertEquals(screen.getString(R.string.failed_to_open_url, "open"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsTheFailedPage()
	{
		client.onPageStarted(webView, HOME, null);
		// An error for the page that was started replaces it with about:blank and shows a dialog.
		// Refresh then loads HOME, the URL given to onPageStarted.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
	}

	private void pressBack()
	{
		// A down event and then an up event make a full press, the way a real back key arrives.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backStepsThroughTheHistoryThenLeaves()
	{
		// While the shadow reports back history, back calls goBack once and the screen stays.
		// Without history, back finishes the screen.
		shadowOf(webView).setCanGoBack(true);
		pressBack();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(screen.isFinishing());
		shadowOf(webView).setCanGoBack(false);
		pressBack();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFailedMainPageOffersRetryButAFailedImageChangesNothing()
	{
		client.onPageStarted(webView, HOME, null);
		// An error for a URL other than the started page, here an image, leaves the page as it is
		// and shows no dialog.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME + "logo.png");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(screen.getString(R.string.Facebook68529_webview_content), shadowOf(webView).getLastLoadedUrl());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
		// The positive button reloads HOME. The negative button only closes the dialog, leaving
		// about:blank.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertFalse(again.isShowing());
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void downloadsGoToAViewerElseTheBrowser()
	{
		String file = "https://example.com/a.pdf";
		installApp(Intent.ACTION_VIEW, "https");
		// The intent the screen starts carries both the file URL and the MIME type it was given by
		// onDownloadStart.
		shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		assertEquals(file, view.getDataString());
	}

	@Test
	public void locationIsRefused()
	{
		final List<Boolean> answers = new ArrayList<>();
		// The callback records each allow flag; the screen answers exactly once, with false.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				new GeolocationPermissions.Callback()
				{
					@Override
					public void invoke(String origin, boolean allow, boolean retain)
					{
						answers.add(allow);
					}
				});
		assertEquals(List.of(false), answers);
	}

	@Test
	public void pauseAndResumeReachTheWebView()
	{
		// The activity's pause and resume must reach the web view's onPause and onResume.
		controller.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		controller.resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
	}
}
