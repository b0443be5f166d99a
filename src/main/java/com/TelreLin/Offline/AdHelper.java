package com.TelreLin.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.BannerView;

public final class AdHelper {
    // Puts the ad network's banner for the given type into the layout.
    public static void setupAds(Activity activity, LinearLayout layout, AdSettings.Type type) {
        // The enum constant's name is the banner type, e.g. "CONTENT".
        layout.addView(new BannerView(activity, type.name()));
    }
}
