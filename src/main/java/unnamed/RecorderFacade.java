/*
 * Chooses one of three FrameRecorder implementations from the Android API level and the
 * configuration, then forwards start, frame writes, stop and isFinalizing to it. start must come
 * first: it picks the recorder and checks native support for the chosen mode, and writeFrame, stop
 * and isFinalizing throw while no recorder is held. stop drops the recorder, so the next session
 * needs a new start, which selects again.
 */
package unnamed;

import android.os.Build;

import com.appsee.AppseeNativeExtensions;

import java.security.InvalidParameterException;
import java.util.List;

import org.jcodec.NALUnit;
import org.jcodec.RefPicMarking;

public class RecorderFacade {
    /**
     * Starts as NONE; selectRecorder can leave it unchanged, and the switch there creates no
     * recorder for NONE.
     */
    private RecorderMode mode;
    private FrameRecorder recorder;

    RecorderFacade() {
        this.mode = RecorderMode.NONE;
    }

    public void writeFrame(BitmapCanvas frame, long timestamp) throws Exception {
        // Checks run in order: a recorder must exist, then the frame must be non-null, then the
        // timestamp must not be negative; zero is accepted.
        if (this.recorder == null) {
            throw new Exception(RefPicMarking.I(""));
        }
        if (frame == null) {
            throw new InvalidParameterException(NALUnit.I(""));
        }
        if (timestamp < 0L) {
            throw new InvalidParameterException(RefPicMarking.I(""));
        }
        this.recorder.encodeFrame(frame, timestamp);
    }

    /**
     * API level to mode: below 9 returns before logging, 9–10 LEGACY, 11–13 unchanged, 14–15
     * LEGACY, 16–17 MP4, 18 and up ENCODER unless the configuration has properties. For example,
     * API 21 with two configured properties gives MP4 and an H264Mp4Encoder; API 21 with none
     * gives ENCODER and a FrameEncoder.
     */
    private void selectRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.mode = RecorderMode.LEGACY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 11-13: the mode is left unchanged
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.mode = RecorderMode.LEGACY;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.mode = RecorderMode.MP4;
            } else {
                this.mode = RecorderMode.ENCODER;
                List<NamedValue> properties = AppConfig.getInstance().getProperties();
                // A null or empty property list keeps ENCODER.
                if (properties != null && !properties.isEmpty()) {
                    this.mode = RecorderMode.MP4;
                }
            }
        }
        Logger.log(NALUnit.I("") + this.mode, 1);
        switch (this.mode) {
            case LEGACY: {
                this.recorder = new H264Recorder();
                break;
            }
            case MP4: {
                this.recorder = new H264Mp4Encoder();
                break;
            }
            case ENCODER: {
                this.recorder = new FrameEncoder();
                break;
            }
        }
    }

    public void start(int width, int height, int fps, int quality, String outputPath, boolean debugModeEnabled) throws Exception {
        this.selectRecorder();
        // Native support is checked for the chosen mode even when no recorder was created; either
        // failure throws before any recorder is started.
        boolean areNativeFunctionsAvailable = AppseeNativeExtensions.a(this.mode);
        if (this.recorder == null || !areNativeFunctionsAvailable) {
            throw new Exception(NALUnit.I(""));
        }
        this.recorder.start(width, height, fps, quality, outputPath, debugModeEnabled);
        // Logcat is captured only after the chosen recorder started without throwing.
        Logger.captureLogcat();
    }

    public void stop() throws Exception {
        if (this.recorder == null) {
            throw new Exception(RefPicMarking.I(""));
        }
        this.recorder.stop();
        // Cleared only after stop returns; if stop throws, the recorder is kept, so stop and
        // isFinalizing can still be called.
        this.recorder = null;
    }

    public boolean isFinalizing() throws Exception {
        if (this.recorder == null) {
            throw new Exception(RefPicMarking.I(""));
        }
        return this.recorder.isFinalizing();
    }

    /**
     * Returns null rather than an empty list below API 16, so callers must check for null.
     */
    public static List<String> getEncoderNames() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return H264Mp4Encoder.listEncoderNames();
        }
        return null;
    }
}
