/*
 * Records frames through a native encoder that writes into a temporary cache file, and on stop
 * muxes that file into an MP4 at the output path using the timestamps collected per frame. start
 * must succeed before encodeFrame or stop, and each start clears the frame count and timestamp
 * list, so one instance can be started again. The finalizing flag is true only while the mux step
 * runs inside stop.
 */
package unnamed;

import com.appsee.AppseeNativeExtensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.AVCMP4Mux;
import org.jcodec.MP4Muxer;
import org.jcodec.SliceHeader;

class H264Recorder implements FrameRecorder {
    private int width;
    private String outputPath;
    private int quality;
    private int frameRate;
    private String tempPath;
    private int height;
    private boolean finalizing;
    private boolean started;
    private boolean debugEnabled;
    /**
     * Accumulates the time spent in encodeFrame across a recording; stop reports the total before
     * doing anything else.
     */
    private ProfileTimer frameTimer = new ProfileTimer(MP4Muxer.I(""));
    private int frameCount = 0;
    /**
     * One entry per encoded frame, in call order; the muxer gets this list, so its size equals
     * frameCount for a normal recording.
     */
    private List<Long> timestamps = new ArrayList<Long>();

    /**
     * The timer report runs before the started check, so timing is reported even when stop then
     * throws.
     */
    @Override
    public void stop() throws Exception {
        frameTimer.report();
        if (!this.started) {
            throw new Exception(SliceHeader.I(""));
        }
        Logger.log(MP4Muxer.I("") + this.frameCount, 1);
        // The result of the native call is kept; a false result is logged here but thrown only
        // after muxing, so the temporary file is still turned into an MP4.
        boolean nativeStarted = AppseeNativeExtensions.c();
        if (!nativeStarted) {
            Logger.log(SliceHeader.I(""), 1);
        }
        Logger.log(MP4Muxer.I(""), 1);
        try {
            // Set inside the try and cleared in finally, so isFinalizing turns false again even
            // when muxing throws.
            this.finalizing = true;
            ProfileTimer timer = new ProfileTimer(SliceHeader.I(""));
            timer.start();
            this.muxToFile();
            timer.stop();
            timer.report();
        }
        finally {
            this.finalizing = false;
        }
        if (!nativeStarted) {
            throw new Exception(MP4Muxer.I(""));
        }
    }

    @Override
    public void start(int width, int height, int fps, int quality, String outputPath, boolean debugModeEnabled) throws Exception {
        List<NamedValue> pairs;
        this.width = width;
        this.height = height;
        this.frameRate = fps;
        this.quality = quality;
        this.outputPath = outputPath;
        // The temporary name is built from the server URL plus a suffix and is resolved through
        // FileCache both here and in muxToFile, so the native writer and the muxer use the same
        // file.
        this.tempPath = AppConfig.getInstance().getServerUrl() + SliceHeader.I("") + "";
        this.debugEnabled = debugModeEnabled;
        this.timestamps.clear();
        this.frameCount = 0;
        Logger.log(MP4Muxer.I(""), 1);
        // Copies the configured name/value pairs into two parallel arrays for the native call;
        // each Integer value is unboxed, so every pair needs a non-null value.
        String[] names = new String[(pairs = AppConfig.getInstance().getProperties()).size()];
        int[] values = new int[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            names[i] = pairs.get(i).name;
            values[i] = pairs.get(i).value;
        }
        // The native init result becomes the started flag; on false the exception below leaves the
        // recorder unstarted, and encodeFrame and stop will throw.
        this.started = AppseeNativeExtensions.a(FileCache.getFile(this.tempPath).getAbsolutePath(), this.width, this.height, this.quality, this.frameRate, names, values, AppConfig.getInstance().getMigrated(), Logger.getLevel() <= 1, this.debugEnabled);
        if (!this.started) {
            throw new Exception(SliceHeader.I(""));
        }
    }

    @Override
    public void encodeFrame(BitmapCanvas frame, long timestamp) throws Exception {
        if (!this.started) {
            throw new Exception(MP4Muxer.I(""));
        }
        this.frameTimer.start();
        if (this.debugEnabled) {
            Logger.log(SliceHeader.I(""), 1);
        }
        // The frame count and timestamp are recorded before the native encode call.
        ++this.frameCount;
        this.timestamps.add(timestamp);
        AppseeNativeExtensions.a(this.width, this.height, frame.getBitmap(), timestamp, this.debugEnabled);
        this.frameTimer.stop();
    }

    public H264Recorder() {
    }

    /**
     * The temporary file is deleted only after muxH264File returns; if muxing throws IOException,
     * the file is left in the cache.
     */
    private void muxToFile() throws IOException {
        File h264 = FileCache.getFile(this.tempPath);
        new AVCMP4Mux().muxH264File(h264, this.outputPath, this.timestamps);
        FileCache.deleteRecursively(h264);
    }

    @Override
    public boolean isFinalizing() {
        return this.finalizing;
    }
}
