package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a colour attribute (such as R.attr.colorPrimary) holds, or -1 when it is not set. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // -1 is also opaque white (0xFFFFFFFF), so a white colour cannot be told apart from
            // one that is not set.
            return values.getColor(0, -1);
        } finally {
            values.recycle();
        }
    }

    /** The resource a reference attribute (such as R.attr.toolbar_theme) points to, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** context with the theme overlay themeRes applied. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: on a toolbar theme, the colour of the toolbar's icons. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * color blended toward the toolbar colour (R.attr.colorPrimary) by the theme's disabled alpha:
     * how an icon for a mode that is off looks on the toolbar.
     */
    public static int getDimmedColor(Context themed, int color) {
        // If colorPrimary is not set this is -1, and the colour is blended toward white.
        int toolbarColor = getAttrColor(themed, R.attr.colorPrimary);
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme gives no disabled alpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // For example, red 255 over a toolbar red of 63 at alpha 0.3 gives 255*0.3 + 63*0.7 =
        // 120.6, rounded to 121. The result is always fully opaque.
        return Color.rgb(
                Math.round(Color.red(color) * alpha + Color.red(toolbarColor) * (1 - alpha)),
                Math.round(Color.green(color) * alpha + Color.green(toolbarColor) * (1 - alpha)),
                Math.round(Color.blue(color) * alpha + Color.blue(toolbarColor) * (1 - alpha)));
    }
}
