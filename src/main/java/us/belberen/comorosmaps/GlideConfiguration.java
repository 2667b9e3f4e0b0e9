/*
 * Glide configuration module that asks Glide to prefer 32-bit ARGB_8888 bitmaps when decoding and
 * registers no extra components.
 */
package us.belberen.comorosmaps;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Prefer ARGB_8888 when decoding bitmaps.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered here, so Glide's default components stay as they are.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
        // No components to register.
    }
}
