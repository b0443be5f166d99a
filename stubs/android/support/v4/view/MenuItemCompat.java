// Stand-in for the support library's MenuItemCompat, under the names that Html70105 calls:
// b shows the item's busy state by expanding its action view, a ends it by collapsing it.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean a(MenuItem item) { return item.collapseActionView(); }

    public static boolean b(MenuItem item) { return item.expandActionView(); }
}
