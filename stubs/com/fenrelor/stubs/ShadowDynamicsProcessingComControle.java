/*
 * Device stand-in for the tests: DynamicsProcessing with the control that
 * ShadowAudioEffectComControle grants, and the channel count its constructor reads.
 */
package com.fenrelor.stubs;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.robolectric.annotation.Implements;

@Implements(DynamicsProcessing.class)
public class ShadowDynamicsProcessingComControle extends ShadowAudioEffectComControle {

    /** PARAM_GET_CHANNEL_COUNT */
    private static final int CANAIS = 16;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parametro) {
        if (!parametro.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(CANAIS)))) return Optional.empty();
        return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(2)));
    }
}
