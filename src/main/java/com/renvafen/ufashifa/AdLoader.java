/*
 * Hides the banner layout whenever AdProvider supplies no provider, and offers a refresh that has
 * nothing to do.
 */
package com.renvafen.ufashifa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader, which is not rebuilt: with no ad provider there is no banner, so its
 * area is hidden and there is nothing to refresh.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void showBanner(Activity activity, LinearLayout layout) {
        // AdProvider.get always returns null, so any non-null layout passed here is hidden.
        if (layout != null && AdProvider.get(activity) == null)
            layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
