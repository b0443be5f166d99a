package com.TelreLin.Offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class LinkHelper {
    // Opens the URL outside the app; an ActivityNotFoundException reaches the caller.
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // intent: URLs cannot be loaded by a WebView and are handled here.
    public static boolean canHandleUrl(String url) { return url.startsWith("intent:"); }

    // Starts the intent that the URL names; false when it does not parse or no app takes it.
    public static boolean handleUrl(Activity activity, String url) {
        try {
            // URI_INTENT_SCHEME reads the #Intent;...;end part, including scheme and package.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Restricts the target to activities that accept being opened from a link.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) { return false; } catch (ActivityNotFoundException e) { return false; }
    }
}
