/*
 * Hosts one WebView that loads a page and routes taps on links to other apps by URI scheme.
 * onCreate installs WebClient and ChromeClient and sets up the WebView. It then loads an asset
 * page named in the intent, the saved state, or a default URL from a string resource. WebClient
 * records the main page in currentUrl and, when that page fails to load, swaps in a blank page and
 * may offer a retry dialog. ChromeClient stores a pending geolocation callback and origin, and
 * onRequestPermissionsResult answers it later. onResume and onPause set the resumed flag that
 * decides whether the dialog may appear.
 */
package com.renvafen.maqarit19;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook68529 extends AndromoActivity
{
	/**
	 * Links the requestPermissions calls in ChromeClient to the REQUEST_LOCATION case in
	 * onRequestPermissionsResult.
	 */
	private final static int REQUEST_LOCATION = 1;   // App-local request code

	/**
	 * Both location permissions are requested together, and a prompt is allowed silently only when
	 * each of them is already held.
	 */
	private final static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so every instance of this activity shares one checker, used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	int accentColor = -1;
	/**
	 * The last URL other than about:blank passed to onPageStarted; refresh, the retry dialog and
	 * handleLoadError all target it.
	 */
	private String currentUrl;
	private int pendingRequestCode = -1;
	/**
	 * Read only by handleUrlScheme: while false, sms and smsto links go to launchExternalIntent
	 * and the external-app branch is skipped.
	 */
	private boolean externalAppsAllowed = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built during a load can still start
	 * the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves the WebView geolocation setting untouched and ChromeClient
	 * denies every prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag that drives all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a prompt between ChromeClient and the user's answer; onRequestPermissionsResult clears
	 * it after answering.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while it is
	 * set.
	 */
	private boolean resumed;

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection, so a
	 * platform without that method lands in the catch instead of failing; does nothing while
	 * webView is null.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				WebView.class
						   .getMethod(methodName)
						   .invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
				// we're on an old Android version, so no built-in support for pause/resume
			}
		}
	}

	protected final void startRefreshAnimation()
	{
		// refreshItem exists only after onCreateOptionsMenu, so a load that starts earlier is
		// picked up there through pageLoading.
		if (refreshItem != null)
		{
			android.support.v4.view.g.b(refreshItem);
		}
	}

	@SuppressWarnings("unused")
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each overflow sets the quota to twice the estimated size, e.g. an estimate of 4 MB
			// gives an 8 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both permissions must already be granted; the false third argument of invoke
				// keeps the WebView from remembering the answer, so later requests come back here.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68529.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68529.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// we have the permission, so allow geolocation with no further prompting
					callback.invoke(origin, true, false);
					return;
				}
				// Stored before any dialog or request, so the dialog buttons and
				// onRequestPermissionsResult answer the same prompt; a new prompt arriving first
				// overwrites the pending one.
				geolocationCallback = callback;
				geolocationOrigin = origin;
				// If the system asks for a rationale for either permission, an explanation dialog
				// comes first; otherwise the system request is made directly.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68529.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook68529.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The positive choice starts the system request, whose answer arrives
							// in onRequestPermissionsResult; the negative choice denies at once;
							// other values are ignored.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Facebook68529.this, locationPermissions, REQUEST_LOCATION);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geolocationCallback.invoke(geolocationOrigin, false, false);
									break;
							}
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Facebook68529.this).setMessage(message).a(clickListener).b(clickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
																							   {
																								   @Override
																								   public void onCancel(DialogInterface dialogInterface)
																								   {
																									   // Dismissing the dialog without a button counts as a
																									   // denial, so the page is not left waiting for an
																									   // answer.
																									   geolocationCallback.invoke(geolocationOrigin, false, false);
																								   }
																							   }
																										   ).create().show();
				}
				else
				{
					ActivityCompat.requestPermissions(Facebook68529.this, locationPermissions, REQUEST_LOCATION);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	@SuppressWarnings({"unused", "deprecation"})   // API
	private final class WebClient extends WebViewClient
	{

		// The last URL handled or handed off; when the WebView turns to about:blank,
		// handleUrlScheme uses it either to rerun scheme handling or to reload it.
		String lastUrl = "";

		// Records the URI in lastUrl before trying, then starts an activity with the given action;
		// any exception shows failMessage unless it is 0 and returns false.
		private boolean launchIntentWithFallback(String type, Uri toLaunch, int failMessage)
		{
			lastUrl = toLaunch.toString();
			try
			{
				Intent intent = new Intent(type, toLaunch);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (failMessage != 0)
				{
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{

		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.g.a(refreshItem);
			}
			// Flushes cookies to storage after each finished page; CookieSyncManager was created
			// in onCreate.
			CookieSyncManager.getInstance().sync();

			// handleLoadError loads this blank page, and clearing history here leaves canGoBack
			// false in onKeyDown, so back leaves the activity instead of returning to the failed
			// page.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The blank page is not recorded, so refresh and retry keep aiming at the page that
			// failed.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both onReceivedError variants lead to handleLoadError, which acts only when the
			// failing URL is the main page.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * URL handling for older Android versions. Kept for backwards compatibility.
		 *
		 * @param view     WebView
		 * @param url       url to open
		 * @return true if the WebView should not load the url itself
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading anything, and it is still recorded
			// in lastUrl.
			if ((url != null) && !url.equals(""))
			{
				return handleUrlScheme(view, Uri.parse(url));
			}
			else
			{
				lastUrl = url;
				return true;
			}
		}

		/**
		 * For Android 7.0+ URLs. Only called in Android 7 and above.
		 *
		 * @param view    WebView
		 * @param request request itself
		 * @return true if the WebView should not load the url itself
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlScheme(view, request.getUrl());
		}

		// Checks run in a fixed order: app links, tel, sms and smsto (only while external apps are
		// off), mailto, geo, market and vnd.youtube, then the external-app branch, then the asset
		// base, then about:blank; a true result stops the WebView from loading the URL.
		private boolean handleUrlScheme(WebView view, Uri url)
		{
			String scheme = url.getScheme();
			String urlString = url.toString();

			if (UriUtils.isAppLink(url))
			{
				if (!LinkLauncher.openAppLink(Facebook68529.this, url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// tel links are normalized before the transform and opened with ACTION_DIAL, which
				// shows the dialer without placing the call.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriTransformer.transform(UriUtils.normalize(url), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalAppsAllowed && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// The scheme goes along as the default for LinkLauncher.createIntent; when
				// externalAppsAllowed is true, sms links skip this and reach the external-app
				// branch instead.
				launchExternalIntent(UriTransformer.transform(url, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalAppsAllowed)
			{
				// Declared outside the try so the catch can tell whether the conversion to a web
				// URI had already worked.
				Uri webPage = null;
				String webPageUrl = null;
				try
				{
					// URLs the WebView can show stay inside it; anything else is converted to a
					// web URI and handed to the browser.
					if (UriUtils.isWebViewUrl(url))
					{
						// let the WebView load it itself
						lastUrl = urlString;
						return false;
					}

					webPage = UriTransformer.toWebUri(url);
					webPageUrl = webPage.toString();
					try
					{
						// hand off directly to the browser, instead of our own WebView
						LinkLauncher.openInBrowser(view.getContext(), webPageUrl);
					}
					catch (ActivityNotFoundException ex)
					{
						// The link counts as handled even when no browser exists; only a toast
						// reports it.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = webPageUrl;
					return true;
				}
				catch (Exception ex)
				{
					// the link could not be handed off, so report it
					if (UriUtils.isWebViewUrl(url))
					{
						Toast.makeText(getApplicationContext(),
									   getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(url))),
									   Toast.LENGTH_SHORT).show();
					}
					else if (webPage != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(webPage)), Toast.LENGTH_SHORT).show();
						lastUrl = webPageUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			}
			// This exact asset base URL is always let through to the WebView.
			if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				// try to figure out if last URL was expected not to load in WebViewer
				// if so, process it as expected, and allow it to open
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUrlProcessed = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					lastUrlProcessed = "andromo".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "tel".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "mailto".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "geo".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "market".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "vnd.youtube".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "sms".equals(lastScheme);
					lastUrlProcessed = lastUrlProcessed || "smsto".equals(lastScheme);
				}
				if (lastUrlProcessed)
				{
					// The rerun cannot loop, because lastUri is a URL that was handled before and
					// not about:blank.
					handleUrlScheme(view, lastUri);
					return true;
				}
				else
				{
					// otherwise load the last URL again
					view.loadUrl(lastUrl);
					return true;
				}
			}
			// Any other URL is recorded and loaded by the WebView itself.
			lastUrl = urlString;
			return false;
		}

		// Records the URI, then starts the intent that LinkLauncher.createIntent builds from the
		// URI and default scheme; any failure shows the generic toast and returns false.
		private boolean launchExternalIntent(Uri url, String defaultScheme)
		{
			lastUrl = url.toString();
			try
			{
				Intent intent = LinkLauncher.createIntent(url, defaultScheme);

				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		private void handleLoadError(WebView view, String url)
		{
			// Comparing with currentUrl makes failed images or scripts on a page that otherwise
			// loaded change nothing.
			if ((currentUrl != null) && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");
				// A dialog needs a live, visible activity window, so it is skipped when the
				// activity is paused or finishing; the blank page is loaded in either case.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68529.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
							{
								// Retry reloads currentUrl, which still holds the failed page
								// because onPageStarted never records about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Facebook68529_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegated to the shared ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back with WebView history is already handled in onKeyDown; this only uses the default
		// behaviour.
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The clients and settings are installed before any loadUrl, so the first page load
		// already uses them.
		super.onCreate(savedInstanceState);

		// -1 marks accentColor as unset, so it is resolved only once per instance.
		if (accentColor == -1)
		{
			accentColor = ThemeColors.getAccentColor(this);
		}

		setToolbarTitle(R.string.Facebook68529_activity_title);

		//noinspection deprecation
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom stays available while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an app that handles the MIME type, or to the browser through
		// LinkLauncher when none is found.
		webView.setDownloadListener(new DownloadListener()
									{
										@Override
										public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
										{
											Intent viewIntent = new Intent(Intent.ACTION_VIEW);
											viewIntent.setDataAndType(Uri.parse(url), mimetype);
											try
											{
												startActivity(viewIntent);
											}
											catch (ActivityNotFoundException ex)
											{
												LinkLauncher.openInBrowser(webView.getContext(), url);
											}
										}
									}
		);

		String initialPage = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, and the check below covers
			// that case.
			initialPage = intent.getStringExtra("com.renvafen.maqarit19.NAVIGATION_PAGE");
		}
		if ((initialPage != null) && !initialPage.equals(""))
		{
			String url = "file:///android_asset/" + "Facebook68529" + initialPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Facebook68529_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.AdType.CONTENT_AD;
		ContentAds.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page started loading before the menu existed, the animation is started now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.AdType.CONTENT_AD;
		ContentAds.load();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first; only with no history does it fall to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					if (currentUrl != null)
					{
						// currentUrl is preferred over reload, so after an error swapped in
						// about:blank, refresh goes back to the failed page; reload is used only
						// before any page has started.
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// webview api to stop all processing typically halted by app going 'to sleep'
		callWebViewMethod("onPause");

		//noinspection deprecation
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_LOCATION:
			{
				// A result arriving with no pending prompt falls through to the default handling.
				if ((geolocationCallback != null) && (geolocationOrigin != null))
				{
					// granted only if there are results and every one of them was granted
					int result = PackageManager.PERMISSION_GRANTED;
					if (grantResults.length > 0)
					{
						// The loop stops at the first result that is not granted, e.g. {GRANTED,
						// DENIED} gives DENIED; an empty array counts as denied.
						for (int grantResult : grantResults)
						{
							result = grantResult;
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								break;
							}
						}
					}
					else
					{
						result = PackageManager.PERMISSION_DENIED;
					}
					geolocationCallback.invoke(geolocationOrigin, (result == PackageManager.PERMISSION_GRANTED), false);
					// Cleared after one answer so a later result cannot answer the same prompt
					// twice.
					geolocationCallback = null;
					geolocationOrigin = null;
					break;
				}
			}
			// fall through when there is no pending geolocation request
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// webview api to resume processing when starting again from a 'paused' state
		callWebViewMethod("onResume");
		//noinspection deprecation
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView back/forward list goes into the bundle that onCreate later passes to
		// restoreState when no extra page is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// This layout must provide the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
