/*
 * Replacement for the Opus wrapper com.score.rahasak.utils (see OpusEncoder): it decodes with
 * Concentus.
 */
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    public void init(int sampleRate, int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new OpusError(e);
        }
    }

    /** Decodes one Opus frame into out and returns the samples decoded per channel. */
    public int decode(byte[] frame, short[] out, int frameSize) {
        try {
            return decoder.decode(frame, 0, frame.length, out, 0, frameSize, false);
        } catch (OpusException e) {
            throw new OpusError(e);
        }
    }

    public void close() {
        decoder = null;
    }
}
