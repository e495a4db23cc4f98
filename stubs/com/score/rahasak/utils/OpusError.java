/*
 * Replacement for the Opus wrapper com.score.rahasak.utils (see OpusEncoder): what the codec
 * throws on a frame or setting it cannot handle.
 */
package com.score.rahasak.utils;

public class OpusError extends RuntimeException {

    public OpusError(Throwable cause) {
        super(cause);
    }
}
