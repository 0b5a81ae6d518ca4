package com.ixlemex.flutter.imageeditorplugin;

import android.content.Context;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Resolves a colour attribute, such as R.attr.colorAccent, in the context's theme.
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
