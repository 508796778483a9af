/*
 * Supplies no ad provider: get returns null for every activity, which AdLoader takes to mean ads
 * are off.
 */
package com.renvafen.ufashifa;

import android.app.Activity;

/**
 * Stand-in for the ad network, which is not rebuilt: the app's ad network is "none", so there is
 * no provider.
 */
final class AdProvider {
    private AdProvider() {
    }

    static AdProvider get(Activity activity) {
        return null;
    }
}
