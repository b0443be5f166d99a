/*
 * Uses reflection to verify that the Glide instance which Glide.get builds for the test
 * application prefers ARGB_8888 decoding, four bytes per pixel.
 */
package com.TelreLin.Offline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleSetsThirtyTwoBitColour() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps its decode format in a private field.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // setAccessible lifts the private-access check, without which get throws
        // IllegalAccessException; the test breaks if Glide renames the field.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
