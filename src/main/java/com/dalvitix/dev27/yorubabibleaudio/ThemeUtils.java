/*
 * Static helpers that resolve theme attributes into resource ids and colours, and that derive
 * contrasting and muted colours from a background. Style-based lookups go through
 * getThemedContext, which layers a style over the caller's theme before getAttrColor reads from
 * it. Each TypedArray is recycled right after its single read.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls, read from the activity theme and from the toolbar_theme
 * style.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the style or theme resource id that the theme attribute points to, or 0 if the
     *         theme does not set it
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value; a false result means
        // the theme leaves the attribute unset.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to a plain value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a context whose theme is the context's theme with the style applied on top
     */
    public static Context getThemedContext(Context context, int styleRes) {
        // A new wrapper on every call; nothing is cached.
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * @return the primary text colour of a themed context
     */
    public static int getPrimaryColor(Context themedContext) {
        // Gives 0, transparent black, when the theme has no textColorPrimary, because getAttrColor
        // defaults to 0.
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * @return the secondary text colour of a themed context, or the fallback if its theme has none
     */
    public static int getSecondaryColor(Context themedContext, int fallback) {
        TypedArray attributes = themedContext.obtainStyledAttributes(
                new int[] { android.R.attr.textColorSecondary });
        int color = attributes.getColor(0, fallback);
        // Recycled right after the read, because TypedArrays are pooled and must be returned.
        attributes.recycle();
        return color;
    }

    /**
     * @return the toolbar colour (colorPrimary) of the style
     */
    public static int getThemeColor(Context context, int styleRes) {
        return getAttrColor(getThemedContext(context, styleRes), R.attr.colorPrimary);
    }

    /**
     * @return white or black, whichever reads better on the given background colour
     */
    public static int foregroundColor(int backgroundColor) {
        // Luminance runs from 0 to 1: pure white (1.0) gets black, while mid grey 0x808080 (about
        // 0.22) gets white.
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return a muted colour: the foreground colour blended halfway into the background colour
     */
    public static int getSecondaryColor(int backgroundColor, int foregroundColor) {
        // A ratio of 0.5 weighs both colours equally; white over black gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(foregroundColor, backgroundColor, 0.5f);
    }

    /**
     * @return the colour that a colour attribute has in the context's theme, 0 if it has none
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
        // The default of 0 is what callers get for a missing attribute.
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
