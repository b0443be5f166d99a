/*
 * Checks AndromoActivity.PermissionChecker under Robolectric: "none" passes with no grant at all,
 * while a real Android permission passes only after the test application has been granted it.
 */
package com.TelreLin.Offline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    @Test
    public void permissionCheckerAllowsNoneOrAHeldPermission() {
        Application app = RuntimeEnvironment.getApplication();
        AndromoActivity.PermissionChecker checker = new AndromoActivity.PermissionChecker();
        assertTrue(checker.isAllowed(app, "none"));
        assertFalse(checker.isAllowed(app, Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric's shadow application records the grant, so checkSelfPermission on the same
        // application now returns PERMISSION_GRANTED and the next check passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(checker.isAllowed(app, Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
