package com.dalvitix.dev27.yorubabibleaudio;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Modifies Glide configuration to allow controlling the image rendering colors.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Instance of a class implementing this interface will be called
     * by the Glide library when initializing it.  This method allows
     * setting parameters of the library.  Parameters that were not
     * modified will be determined by the library.
     *
     * @param builder The object to set the properties on.
     */
    @Override
    public final void a(f_2 builder) {
        // Making Glide decode in higher-bit (in this case, 8888)
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
