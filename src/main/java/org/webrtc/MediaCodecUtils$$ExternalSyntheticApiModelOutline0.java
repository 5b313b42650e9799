/*
 * Two static helpers: one reads a class's entry from a ClassValue cache, and one creates a new,
 * uncompleted CompletableFuture.
 */
package org.webrtc;

import java.util.concurrent.CompletableFuture;

public final /* synthetic */ class MediaCodecUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * ClassValue.get computes the value for cls on first lookup and returns the stored value after
     * that.
     */
    public static /* synthetic */ Object m(ClassValue cache, Class cls) {
        return cache.get(cls);
    }

    public static /* synthetic */ CompletableFuture m() {
        return new CompletableFuture();
    }
}
