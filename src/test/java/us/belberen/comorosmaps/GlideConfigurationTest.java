/*
 * Checks that the manifest declares exactly one Glide module, GlideConfiguration, and that its
 * applyOptions asks the builder it is given for PREFER_ARGB_8888.
 */
package us.belberen.comorosmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndItPrefersArgb8888() {
        Context app = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // A one-element array, since the anonymous builder can only write through a captured final
        // reference.
        final DecodeFormat[] set = new DecodeFormat[1];
        modules.get(0).applyOptions(app, new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(final DecodeFormat format) {
                set[0] = format;
                // Passes the value on so the builder still records it as it normally would.
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, set[0]);
    }
}
