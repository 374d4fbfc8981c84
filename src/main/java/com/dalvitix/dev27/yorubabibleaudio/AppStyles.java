/*
 * Holds no state and cannot be instantiated; it only re-exposes the generated styleable array of
 * the scrim-insets layouts under a nested class.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Styleable arrays of the app's custom views.
 */
public final class AppStyles {

    private AppStyles() {
    }

    public static final class ScrimStyleables {

        private ScrimStyleables() {
        }

        /**
         * Attributes of the ScrimInsets layouts; index 0 is the scrim drawable.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
