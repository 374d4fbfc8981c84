// Stand-in for the ads service's settings, which are not rebuilt: only the banner size constant.
package com.dalvitix.dev27.yorubabibleaudio;

public final class AdSettings {

    private AdSettings() {
    }

    public enum AdSize {
        /** The one standard banner. */
        STANDARD
    }
}
