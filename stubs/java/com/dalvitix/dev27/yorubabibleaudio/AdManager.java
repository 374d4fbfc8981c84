// Stand-in for the ads service, which is not rebuilt: no ad is loaded, and the ad container is
// left empty and hidden.
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * @param adLayout the screen's ad container, may be null
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdSize size) {
        loadAd(activity, adLayout);
    }

    public static void refresh() {
    }
}
