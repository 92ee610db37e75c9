package com.norlavan.chinesemusicinstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme, for the player controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Style resource the theme attribute points at, 0 when it is not set. */
    public static int resolveAttribute(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final resource. The call returns
        // false when the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** android:textColorPrimary of the themed context. */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** android:textColorSecondary of the themed context, else the primary colour at reduced alpha. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        // The fallback keeps the RGB of the primary colour and sets alpha to 0x8a (138/255, about
        // 54%). For example, 0xff212121 gives 0x8a212121.
        return getColor(themed, android.R.attr.textColorSecondary, (primaryColor & 0x00ffffff) | 0x8a000000);
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        // This is weighted brightness on a 0–255 scale; alpha is ignored. Pure red gives 0.299 *
        // 255 = 76.2, which is under the 127.5 midpoint, so the result is white.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 127.5 ? Color.BLACK : Color.WHITE;
    }

    /** Colour of a theme attribute, black when it is not set. */
    public static int getAttrColor(Context context, int attrRes) {
        return getColor(context, attrRes, Color.BLACK);
    }

    private static int getColor(Context context, int attrRes, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // The finally block recycles the array even when getColor throws.
            values.recycle();
        }
    }
}
