/*
 * Drives the launcher activity through Robolectric and checks how it shows bundled asset pages:
 * start page, title and ad banner, refresh, navigation extras, saved history, link routing,
 * downloads, the back key, page prompts and lifecycle. Each test reaches the activity through
 * launch, which resolves the launcher intent the way a home screen would. Assertions read the
 * WebView through ShadowWebView, which records loaded URLs and call counts instead of rendering.
 * Started intents and toasts are read through ShadowActivity and ShadowToast.
 */
package com.TelreLin.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html70105Test {
    /**
     * Start page inside the app's assets; loaded URLs are compared against it and PAGE2 as exact
     * strings.
     */
    private static final String START = "file:///android_asset/Html70105/index.html";
    private static final String PAGE2 = "file:///android_asset/Html70105/page2.html";

    // Starts the activity that the launcher intent resolves to, as the launcher does.
    private static ActivityController<? extends Activity> launch(String navigationPage, Bundle savedState) throws Exception {
        // setPackage limits resolution to this app, so resolveActivity returns its own launcher
        // entry, or null if none is declared, which makes the next line throw
        // NullPointerException.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.TelreLin.Offline");
        ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Copying main keeps its action and category; setClassName makes the intent explicit for
        // buildActivity.
        Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Extra holding a page path relative to the archive; it is left out when null, so the
        // default start page is what gets tested.
        if (navigationPage != null) { intent.putExtra("com.TelreLin.Offline.NAVIGATION_PAGE", navigationPage); }
        // Class.forName loads whichever class the manifest marks as launcher; asSubclass throws
        // ClassCastException if it is not an Activity.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
        // setup runs create, start, postCreate, resume and visible; the Bundle overload also
        // restores the saved state after start.
        return savedState == null ? controller.setup() : controller.setup(savedState);
    }

    /**
     * The cast throws ClassCastException if the launcher entry ever resolves to another class.
     */
    private static Html70105 start() throws Exception { return (Html70105) launch(null, null).get(); }

    @Test
    public void launcherStartsTheArchiveWithItsStartPageAndAdBanner() throws Exception {
        Html70105 activity = start();
        assertEquals(activity.getString(R.string.Html70105_activity_title), activity.getTitle().toString());
        // The start URL lives in a string resource, so the test reads that same resource rather
        // than START.
        assertEquals(activity.getString(R.string.Html70105_webview_content), shadowOf(activity.webView).getLastLoadedUrl());
        assertArrayEquals(new String[] {"com.TelreLin.Offline.Html70105"}, activity.getActivityClasses());
        LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        // BannerView sets its text to "Ad " plus the type name, so this text shows that AdHelper
        // put a CONTENT banner first in the layout.
        assertEquals("Ad CONTENT", ((TextView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    public void refreshReloadsAndShowsBusyWhileLoading() throws Exception {
        Html70105 activity = start();
        // getOptionsMenu returns the menu that was built during setup, so this is the refresh item
        // the activity inflated.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        WebViewClient client = activity.webView.getWebViewClient();
        // The client callbacks are called by hand because ShadowWebView never loads pages; the
        // refresh item's action view should expand while a page loads and collapse when it
        // finishes.
        client.onPageStarted(activity.webView, START, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(activity.webView, START);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void navigationPageLoadsUnlessItLeavesTheArchive() throws Exception {
        // A relative path is appended to the archive folder; "/../page2.html" would climb out of
        // Html70105, so the activity is expected to fall back to START.
        assertEquals(PAGE2, shadowOf(((Html70105) launch("/page2.html", null).get()).webView).getLastLoadedUrl());
        assertEquals(START, shadowOf(((Html70105) launch("/../page2.html", null).get()).webView).getLastLoadedUrl());
    }

    @Test
    public void savedStateRestoresTheHistory() throws Exception {
        Html70105 first = start();
        // pushEntryToHistory fills the shadow back-forward list, which is what onSaveInstanceState
        // is expected to store.
        shadowOf(first.webView).pushEntryToHistory(START);
        shadowOf(first.webView).pushEntryToHistory(PAGE2);
        Bundle state = new Bundle();
        first.onSaveInstanceState(state);
        // Relaunching with the Bundle makes a new activity restore it, so its WebView must end on
        // PAGE2 with both entries.
        Html70105 second = (Html70105) launch(null, state).get();
        assertEquals(PAGE2, second.webView.getUrl());
        assertEquals(2, second.webView.copyBackForwardList().getSize());
    }

    @Test
    public void linksOpenTheirAppOrLoadInPlace() throws Exception {
        Html70105 activity = start();
        WebView view = activity.webView;
        WebViewClient client = view.getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        ShadowWebView web = shadowOf(view);

        // The intent: URL is parsed into its own Intent: the fragment's scheme becomes the data
        // scheme, its package becomes the target, and BROWSABLE is added, as LinkHelper.handleUrl
        // does.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertEquals("com.example.scan", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // tel: should open the dialer with ACTION_DIAL, while each scheme in the loop goes out
        // unchanged as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        for (String url : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // An asset page is loaded in place and still returns true, because the activity calls
        // loadUrl itself.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE2));
        assertEquals(PAGE2, web.getLastLoadedUrl());
        view.loadUrl(START);
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals(PAGE2, web.getLastLoadedUrl());
        // Returning false leaves this asset URL for the WebView to load on its own.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));

        // No app is installed to take them, as on a device without one.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // that nothing resolves; tel: should then show the dialer_not_available toast, while
        // mailto: and intent: URLs fall back to loading inside the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com"));
        assertEquals("mailto:a@example.com", web.getLastLoadedUrl());
        String intentUrl = "intent://scan/#Intent;scheme=zxing;end";
        assertTrue(client.shouldOverrideUrlLoading(view, intentUrl));
        assertEquals(intentUrl, web.getLastLoadedUrl());
    }

    @Test
    public void downloadsAreViewedOrHandedToOpenUrl() throws Exception {
        Html70105 activity = start();
        String url = "http://localhost/file.pdf";
        ShadowWebView web = shadowOf(activity.webView);
        // The empty third argument is the content disposition; the mime type should reach the
        // intent's type.
        web.getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals("application/pdf", started.getType());

        // Only a viewer of untyped http URLs is installed.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Robolectric's package manager resolves only activities registered with filters, so the
        // viewer is added before checkActivities is turned on.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        shadowOf(activity.getApplication()).checkActivities(true);
        // No activity takes application/x-unknown, so the type is expected to be dropped and the
        // bare URL sent again, which the http filter accepts; a null type matches
        // LinkHelper.openUrl, which sets none.
        web.getDownloadListener().onDownloadStart(url, "agent", "", "application/x-unknown", 10);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void backGoesBackInTheWebViewFirst() throws Exception {
        Html70105 activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        web.setCanGoBack(true);
        // While the WebView has history, onKeyDown consumes BACK and calls goBack exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // Sent as a down and up pair, the key reaches the default back handling, which finishes
        // the activity while goBack stays at one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagePromptsDenyLocationAndDoubleTheQuota() throws Exception {
        Html70105 activity = start();
        WebChromeClient chrome = activity.webView.getWebChromeClient();
        final Object[] answer = new Object[2];
        // The lambda records the activity's answer, which should be the same origin with allow set
        // to false.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; });
        assertEquals("http://localhost", answer[0]);
        assertEquals(false, answer[1]);
        final long[] quota = new long[1];
        // Arguments are url, database identifier, quota, estimated size, total quota and updater;
        // an estimate of 5,000,000 bytes should be granted twice that, 10,000,000.
        chrome.onExceededDatabaseQuota(START, "db", 0, 5_000_000, 0, newQuota -> quota[0] = newQuota);
        assertEquals(10_000_000, quota[0]);
    }

    @Test
    public void pauseAndResumeReachTheWebView() throws Exception {
        ActivityController<? extends Activity> controller = launch(null, null);
        ShadowWebView web = shadowOf(((Html70105) controller.get()).webView);
        // pause drives onPause, which should be forwarded to WebView.onPause; the shadow only
        // records that the call happened.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
    }
}
