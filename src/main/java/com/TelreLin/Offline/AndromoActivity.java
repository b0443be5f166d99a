package com.TelreLin.Offline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Base for screens that give their title, type, classes, access check and layout.
 */
public abstract class AndromoActivity extends Activity {
    public abstract String[] getActivityClasses();
    protected abstract String getActivityType();
    protected abstract String getActivityTitle();
    protected abstract boolean checkPermission();
    protected abstract void setContentLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android throws SuperNotCalledException if the super call is left out.
        super.onCreate(savedInstanceState);
        // A screen that its access check refuses closes again.
        if (!checkPermission()) { finish(); }
        setContentLayout();
    }

    /**
     * The title is read from resources, so it follows the current locale.
     */
    protected final void setTitleFromResource(int resId) { setTitle(getString(resId)); }

    public static class PermissionChecker {
        // "none" means that the screen needs no permission; any other value names the Android
        // permission that the app must hold.
        public final boolean isAllowed(Context context, String permission) {
            return "none".equals(permission) || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
