package com.norlavan.chinesemusicinstrumental;

import android.content.Context;

/** Facts about the application read from its manifest entry. */
public final class AppInfo {

    private AppInfo() {
    }

    /** Resource id of the application theme. */
    public static int getThemeId(Context context) {
        // This is 0 when the manifest sets no application theme.
        return context.getApplicationInfo().theme;
    }

    /** Label of the application; the theme id the screens pass does not change it. */
    public static String getAppName(Context context, int themeId) {
        // loadLabel falls back to the package name when no label is set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
