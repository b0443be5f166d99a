/*
 * Activity that shows an HTML archive from the app's assets in a WebView. onCreate configures the
 * WebView settings and installs three handlers: a chrome client for geolocation prompts and
 * database quota, a view client that routes links and tracks page loads, and a download listener.
 * It then loads one of three things: a navigation page named by an intent extra, the saved WebView
 * state, or the default content string. Geolocation prompts are parked in pendingCallback and
 * pendingOrigin while runtime permission is requested with request code 1, and
 * onRequestPermissionsResult answers and clears them. The view client sets `loading` when a page
 * starts and clears it when the page finishes, and it expands or collapses the refresh item to
 * match.
 */
package com.TelreLin.Offline;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html70105 extends AndromoActivity {
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    int requestCode = -1;
    private int pendingCode = -1;
    private boolean externalLinks = false;
    /**
     * Set and cleared by NavigationWebViewClient. onCreateOptionsMenu reads it to show the busy
     * state for a page that started before the menu existed.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every geolocation prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings at once in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with pendingOrigin, this holds a WebView geolocation prompt while the runtime
     * permission request or rationale dialog is outstanding.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(final String name) {
      if (webView != null) {
         try {
            // A name WebView does not declare as a public no-argument method raises
            // NoSuchMethodException, which is swallowed, so the call becomes a no-op.
            final Method method = WebView.class.getMethod(name);
            method.invoke(webView);
         } catch (final NoSuchMethodException e) { } catch (final IllegalAccessException e) { } catch (final InvocationTargetException e) { }
      }
    }

    // Tells whether a URL path stays inside the folder it starts in
    private static boolean staysInFolder(final String url) {
      // For example, "/x/a/../b.html" has a ".." segment and yields false, while "/index.html"
      // yields true. Backslashes are turned into slashes first, so "..\b" is caught too. A URI
      // with no path yields false.
      final String path = Uri.parse(url).getPath();
      if (path == null) { return false; }
      for (final String segment : path.replace('\\', '/').split("/")) {
         if (segment.equals("..")) { return false; }
      }
      return true;
    }

    private final class PermissionChromeClient extends WebChromeClient {
         @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate whatever the current quota is; an estimate of 5 MB
            // becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html70105.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// The prompt is stored before asking because the permission result arrives
					// later, in onRequestPermissionsResult, which answers it.
					pendingCallback = callback;
					pendingOrigin = origin;
                    // When a rationale is due, a dialog asks first: OK requests the permission,
                    // while Cancel or dismissing the dialog denies the prompt at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html70105.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the case onRequestPermissionsResult
										// matches to answer the stored prompt.
										ActivityCompat.requestPermissions(Html70105.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) { pendingCallback.invoke(pendingOrigin, false, false); }
						};
						new android.support.v7.app.AlertDialog.Builder(Html70105.this).
							setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
					} else { ActivityCompat.requestPermissions(Html70105.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);	}
                } else { callback.invoke(origin, true, false); }
            } else { callback.invoke(origin, false, false); }
        }
    }

    /**
     * A single static checker shared by all instances. checkPermission asks it about the key
     * "none".
     */
    private static AndromoActivity.PermissionChecker permissionChecker = new AndromoActivity.PermissionChecker();

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityType() { return "HTML Archive"; }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Html70105_activity_title); }
    @Override
    protected final boolean checkPermission() { return permissionChecker.isAllowed(this, "none"); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

	protected final void setRefreshBusy() {
        // Expanding the refresh item's action view marks a page load as busy; onPageFinished
        // collapses it again.
        if (refreshItem != null) {MenuItemCompat.expandActionView(refreshItem); }
	}

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleFromResource(R.string.Html70105_activity_title);
        // Must run before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }
        webView.setWebViewClient(new NavigationWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from Lollipop onward.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
           webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
           CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set above API level 7.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) { webView.getSettings().setPluginState(WebSettings.PluginState.ON); }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(
                    String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Hands the file to any app that views its URL and MIME type. If none exists,
                // LinkHelper.openUrl opens the URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try { startActivity(i); } catch (ActivityNotFoundException e) { LinkHelper.openUrl(webView.getContext(), url); }
            }
        });
        String navigationPage = "";
        Intent navigationIntent = getIntent();
        // getStringExtra returns null when the extra is absent, which the next condition checks.
        if (navigationIntent != null) { navigationPage = navigationIntent.getStringExtra("com.TelreLin.Offline.NAVIGATION_PAGE"); }
        if (navigationPage != null && !navigationPage.equals("") && staysInFolder("file:///android_asset/Html70105" + navigationPage)) { // We have a navigation page, so use it
            webView.loadUrl("file:///android_asset/Html70105" + navigationPage);
        } else {
            if (savedInstanceState != null) { // We already had state set up, so restore it
                webView.restoreState(savedInstanceState);
            } else { // This is a new setup, so set it up
                webView.loadUrl(getString(R.string.Html70105_webview_content));
            }
        }
        AdHelper.setupAds(this, findViewById(R.id.contentAdLayout), AdSettings.Type.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may have begun loading before the menu was created, so its busy state is applied
		// now.
		if (loading) { setRefreshBusy(); }
		return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back steps through the WebView's history first, and is passed to the activity only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { webView.goBack(); result = true; } else { result = super.onKeyDown(keyCode, event);  }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished, which show and then clear the
                // busy indicator.
                if (webView != null) { webView.reload(); }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume reverses both steps.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { webView.saveState(outState); }

    @Override
    protected void onStart() { super.onStart(); }

    @Override
    protected void onStop() { super.onStop(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Grants only if the first result is PERMISSION_GRANTED, so an empty result array
                // counts as a denial. The stored prompt is then cleared so a later result cannot
                // answer it twice.
                if (pendingCallback != null && pendingOrigin != null) {
					pendingCallback.invoke(pendingOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
					pendingCallback = null;
					pendingOrigin = null;
                } else { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
       }
    }

	private final class NavigationWebViewClient extends WebViewClient {
		/**
		 * The URL most recently loaded or handed to another app; an about:blank link reloads it
		 * instead.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) { }

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) { MenuItemCompat.collapseActionView(refreshItem); }
			// Flushes cookies after each finished page so they persist.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			setRefreshBusy();
		}

		@Override
		public final void onReceivedError(WebView view, int error, String description, String url) { }

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) { return super.shouldInterceptRequest(view, url); }

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			String scheme = null;
			Uri uri = null;
			if (url != null && !url.equals("")) {
				uri = Uri.parse(url);
				if (uri != null) { scheme = uri.getScheme(); }
				if (LinkHelper.canHandleUrl(url) && LinkHelper.handleUrl(Html70105.this, url)) {
					return true;
				}
				if (scheme != null) {
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
	                    } catch (Exception ex) { Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show(); return true; }
					}
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ex) { view.loadUrl(url); lastUrl = url; return true; }
					}
					if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ex) { view.loadUrl(url); lastUrl = url; return true; }
					}
				}
			}
			if (externalLinks) {  // Non-asset links are opened outside the WebView
                 try {
                    // Asset URLs stay in the WebView. Other URLs go to LinkHelper.openUrl, and if
                    // no app can take them, they load in the WebView.
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
               			    LinkHelper.openUrl(view.getContext(), url);
               			    lastUrl = url;
                            result = true;
                        } catch (ActivityNotFoundException ex) { view.loadUrl(url); lastUrl = url; result = true; }
                    } else { view.loadUrl(url); lastUrl = url; result = true; }
                } catch (Exception ex) {
                    view.loadUrl(url);
                    lastUrl = url;
                    result = true;
                }
			} else { // Link is not external, so load it inside the WebView where needed
				// For this exact URL, result stays false, so the WebView performs the load itself.
				// An about:blank link reloads lastUrl instead; for example, after a.html, a blank
				// link shows a.html again.
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) { view.loadUrl(url); lastUrl = url; } else { view.loadUrl(lastUrl); }
					result = true;
				}
			}
			return result;
		}
	};
}
