/*
 * Replacement for the Opus wrapper com.score.rahasak.utils, which no registry here serves: it
 * hands on to Concentus, a pure-Java Opus codec, so the encoding is real.
 */
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpusEncoder {

    /** Opus's own code for the VoIP application, the only one the app asks for. */
    private static final int OPUS_APPLICATION_VOIP = 2048;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private int channels;

    public void init(int sampleRate, int channels, int application) {
        if (application != OPUS_APPLICATION_VOIP) {
            throw new IllegalArgumentException("Unsupported Opus application: " + application);
        }
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(
                    sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new OpusError(e);
        }
        this.channels = channels;
    }

    public void setBitrate(int bitrate) {
        encoder.setBitrate(bitrate);
    }

    /**
     * Encodes one frame of 16-bit little-endian samples, as AudioRecord gives them, into out and
     * returns the encoded length.
     */
    public int encode(byte[] pcm, int frameSize, byte[] out) {
        short[] samples = new short[frameSize * channels];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        try {
            return encoder.encode(samples, 0, frameSize, out, 0, out.length);
        } catch (OpusException e) {
            throw new OpusError(e);
        }
    }
}
