package com.TelreLin.Offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override public final void a(GlideBuilder builder) {
        // Asks the image loader to decode bitmaps with 32-bit colour instead of a lower-depth
        // format.
        builder.g=DecodeFormat.PREFER_ARGB_8888;
    }
}
