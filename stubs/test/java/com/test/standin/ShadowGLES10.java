/*
 * GPU stand-in (test class path only): a Robolectric shadow of android.opengl.GLES10 (and so of
 * GLES11), whose instrumented natives give 0 or null. glGetString names the stand-in renderer and
 * glGenTextures hands out new texture names.
 */
package com.test.standin;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {
    public static final String RENDERER = "Stand-in GPU";
    private static int lastTexture = 0;

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES10.GL_RENDERER ? RENDERER : "stand-in";
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            textures[offset + i] = ++lastTexture;
        }
    }
}
