package us.belberen.comorosmaps;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is set here; nothing else on the builder changes.
     */
    @Override
    public final void a(final f_2 builder) {
        // Prefer ARGB_8888 when decoding bitmaps.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
