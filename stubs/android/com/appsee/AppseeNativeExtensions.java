// Stand-in for the Appsee SDK's native bridge (frame conversion and H.264 encoding in the SDK's own
// library, which is absent). Plain Java: every check answers "not available", nothing is encoded.
package com.appsee;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import unnamed.RecorderMode;

public class AppseeNativeExtensions {
    /** Whether the native functions for this recorder mode are available: never here. */
    public static boolean a(RecorderMode mode) {
        return false;
    }

    /** Starts a native encoder: not available, so false. */
    public static boolean a(String path, int width, int height, int quality, int fps, String[] names, int[] values,
                            boolean migrated, boolean verbose, boolean debug) {
        return false;
    }

    /** Encodes a frame natively: not available, nothing is done. */
    public static void a(int width, int height, Bitmap frame, long timestamp, boolean debug) {
    }

    /** Converts a frame to YUV natively: not available, the buffer is left as it is. */
    public static void a(int width, int height, Bitmap frame, ByteBuffer yuv, boolean layoutFix, boolean migrated,
                         boolean debug) {
    }

    /** Whether the native library is loaded: never here. */
    public static boolean c() {
        return false;
    }

    /** Native session start hook: nothing to start. */
    public static void d() {
    }

    /** Native session stop hook: nothing to stop. */
    public static void e() {
    }
}
