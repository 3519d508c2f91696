package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu-item progress helper: the refresh item's action view (a
 * ProgressBar layout) spins while it is expanded.
 */
public final class g {

    private g() {
    }

    /**
     * Starts the item's spinner.
     */
    public static void b(MenuItem item) {
        MenuItemCompat.expandActionView(item);
    }

    /**
     * Stops the item's spinner.
     */
    public static void a(MenuItem item) {
        MenuItemCompat.collapseActionView(item);
    }
}
