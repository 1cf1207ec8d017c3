/*
 * Device stand-in for the tests: Robolectric's AudioEffect answers hasControl() with false, as if
 * another app held the global audio session. This shadow gives the app control, or refuses it when
 * a test sets controle to false.
 */
package com.fenrelor.stubs;

import android.media.audiofx.AudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(AudioEffect.class)
public class ShadowAudioEffectComControle extends ShadowAudioEffect {

    /** Se o aparelho dá o controle do som geral ao efeito. */
    public static volatile boolean controle = true;

    @Implementation
    protected boolean native_hasControl() {
        return controle;
    }
}
