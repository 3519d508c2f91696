/*
 * Reads colors and resource ids from a context's theme attributes and wraps a context in another
 * theme.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Returns black when the theme does not define the attribute. The TypedArray is recycled
        // because it is pooled.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives the attribute, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the reference the attribute points at rather than its
        // final value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or the primary color at 70% opacity when it has none.
     */
    static int getSecondaryColor(Context context, int primaryColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // 0xB3 is 179 of 255, about 70%. For example, the primary color 0xFF212121 gives
        // 0xB3212121.
        int color = a.getColor(0, (primaryColor & 0x00FFFFFF) | 0xB3000000);
        a.recycle();
        return color;
    }
}
