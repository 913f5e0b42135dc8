/*
 * Recorder contract: start with size, rate, quality and output path, feed timestamped frames, then
 * stop; isFinalizing reports whether the output is still being written.
 */
package unnamed;

interface FrameRecorder {
    void stop() throws Exception;

    void start(int width, int height, int fps, int quality, String outputPath, boolean debugModeEnabled) throws Exception;

    void encodeFrame(BitmapCanvas frame, long timestamp) throws Exception;

    boolean isFinalizing();
}
