package com.norlavan.chinesemusicinstrumental;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt: it loads no ad. The screens call it as
 * they would call the ad service.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the container empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Does nothing. */
    public static void refresh() {
    }
}
