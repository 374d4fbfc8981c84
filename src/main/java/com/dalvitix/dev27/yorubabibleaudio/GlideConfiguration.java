package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Modifies Glide configuration to allow controlling the image rendering colors.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    /**
     * Instance of a class implementing this interface will be called
     * by the Glide library when initializing it.  This method allows
     * setting parameters of the library.  Parameters that were not
     * modified will be determined by the library.
     *
     * @param context The application context.
     * @param builder The object to set the properties on.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Making Glide decode in higher-bit (in this case, 8888)
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
