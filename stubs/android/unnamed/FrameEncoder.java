// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the frame-by-frame
// encoder. No encoder is available on this host: starting or encoding fails with an Exception.
package unnamed;

class FrameEncoder implements FrameRecorder {
    @Override
    public void stop() throws Exception {
    }

    @Override
    public void start(int width, int height, int fps, int quality, String outputPath, boolean debugModeEnabled) throws Exception {
        throw new Exception("frame encoder not available");
    }

    @Override
    public void encodeFrame(BitmapCanvas frame, long timestamp) throws Exception {
        throw new Exception("frame encoder not available");
    }

    @Override
    public boolean isFinalizing() {
        return false;
    }
}
