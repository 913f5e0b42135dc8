/*
 * Turns a series of bitmap frames into an encoded video stream with MediaCodec, writes that raw
 * stream to a temporary file, then muxes it into an MP4 using the recorded presentation
 * timestamps. Calls must run in order: start configures the codec and opens the file, encodeFrame
 * is called once per frame, and stop flushes the codec, closes the file and runs the mux. Each
 * frame goes from the bitmap through native conversion into a reused YUV buffer, into a codec
 * input buffer, and out through drainOutput to the file channel. The codec name and colour format
 * come from the first entry of the app config's properties.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.appsee.AppseeNativeExtensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.AVCMP4Mux;
import org.jcodec.NALUnit;
import org.jcodec.ScalingMatrix;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class H264Mp4Encoder implements FrameRecorder {
    /**
     * Waits up to one second (1,000,000 µs) for a free input buffer and throws if none frees up.
     * It queues the whole YUV buffer's capacity as one frame and remembers the timestamp for the
     * later end-of-stream buffer.
     */
    private void queueInputFrame(long presentationTimeUs) throws Exception {
        int dequeueInputBuffer = this.codec.dequeueInputBuffer(1000000L);
        if (dequeueInputBuffer >= 0) {
            ByteBuffer byteBuffer = this.inputBuffers[dequeueInputBuffer];
            byteBuffer.clear();
            byteBuffer.put(this.yuvBuffer);
            this.lastPresentationTimeUs = presentationTimeUs;
            this.codec.queueInputBuffer(dequeueInputBuffer, 0, this.yuvBuffer.capacity(), presentationTimeUs, 0);
            return;
        }
        throw new Exception(ScalingMatrix.I(""));
    }
    
    /**
     * Reused as the timestamp of the empty end-of-stream input buffer.
     */
    private long lastPresentationTimeUs;
    private int frameRate;
    private int bitRate;
    private int height;
    private boolean muxing;
    private int width;
    private MediaCodec.BufferInfo bufferInfo;
    private String muxName;
    /**
     * Presentation times of the non-empty, non-config output buffers in output order; the muxer
     * pairs them with the frames in the raw file.
     */
    private List<Long> timestamps = new ArrayList<Long>();
    private String tempPath;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private ByteBuffer yuvBuffer;
    private int colorFormat = -1;
    private boolean debug;
    private ProfileTimer muxTimer = new ProfileTimer(ScalingMatrix.I(""));
    private ProfileTimer encodeTimer = new ProfileTimer(ScalingMatrix.I(""));
    private ProfileTimer fillTimer = new ProfileTimer(NALUnit.I(""));
    /**
     * True only for the two planar YUV420 colour formats; passed to the native conversion so it
     * can lay the planes out to match.
     */
    private boolean needsLayoutFix = false;
    private MediaFormat outputFormat;
    private FileChannel outputChannel;

    public H264Mp4Encoder() {}

    @Override
    public boolean isFinalizing() {
        return this.muxing;
    }

    /**
     * The direct buffer is allocated once at width*height*3/2 bytes and reused for every frame.
     * That size is full-size luma plus two quarter-size chroma planes, so 1280x720 gives 1,382,400
     * bytes.
     */
    private void fillInputBuffer(BitmapCanvas bc) {
        this.fillTimer.start();
        if (this.yuvBuffer == null) {
            Logger.log(NALUnit.I(""), 1);
            this.yuvBuffer = ByteBuffer.allocateDirect(this.width * this.height * 3 / 2);
        }
        this.yuvBuffer.clear();
        AppseeNativeExtensions.a(this.width, this.height, bc.getBitmap(), this.yuvBuffer, this.needsLayoutFix, AppConfig.getInstance().getMigrated(), this.debug);
        this.fillTimer.stop();
    }

    /**
     * Throws unless the config has at least one property, and uses only the first one. Its name
     * selects the codec and its value is the colour format.
     */
    private void configureCodec() throws Exception {
        List<NamedValue> properties = AppConfig.getInstance().getProperties();
        if (properties == null || properties.isEmpty()) {
        	throw new Exception(NALUnit.I(""));
        }
        this.codec = MediaCodec.createByCodecName(properties.get(0).name);
        this.colorFormat = properties.get(0).value;
        this.needsLayoutFix = (this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || this.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
        this.outputFormat = MediaFormat.createVideoFormat("", this.width, this.height);
        this.outputFormat.setInteger(ScalingMatrix.I(""), this.colorFormat);
        this.outputFormat.setInteger(NALUnit.I(""), this.bitRate);
        this.outputFormat.setInteger(ScalingMatrix.I(""), this.frameRate);
        this.outputFormat.setInteger(NALUnit.I(""), 1);

        // configure must come before start, and the input and output buffer arrays are only
        // fetched after start.
        this.codec.configure(this.outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.codec.start();
        this.inputBuffers = this.codec.getInputBuffers();
        this.outputBuffers = this.codec.getOutputBuffers();

        // configureCodec and muxOutput resolve the same tempPath through FileCache, so the file
        // written here is the one later muxed and deleted.
        File file = FileCache.getFile(this.tempPath);
        Logger.log(ScalingMatrix.I("") + file.getAbsolutePath(), 1);
        this.outputChannel = new FileOutputStream(file).getChannel();
    }

    @Override
    public void start(int width, int height, int bitRate, int frameRate, String muxName, boolean debug) throws Exception {
        Logger.log(NALUnit.I(""), 1);
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.muxName = muxName;
        this.tempPath = AppConfig.getInstance().getServerUrl() + ScalingMatrix.I("") + "";
        this.debug = debug;
        this.bufferInfo = new MediaCodec.BufferInfo();
        // Cleared so that a second recording does not carry timestamps from an earlier one.
        this.timestamps.clear();
        this.configureCodec();
    }

    @Override
    public void encodeFrame(BitmapCanvas bc, long presentationTimeUs) throws Exception {
        this.encodeTimer.start();
        if (this.debug) {
            Logger.log(ScalingMatrix.I(""), 1);
        }
        this.fillInputBuffer(bc);
        this.muxTimer.start();
        this.queueInputFrame(presentationTimeUs);

        if (this.debug) {
            Logger.log(NALUnit.I(""), 1);
        }
        this.drainOutput(false);
        this.muxTimer.stop();
        this.encodeTimer.stop();
    }

    /**
     * Throws if start never created the codec. The finally block stops and releases the codec and
     * closes the file even when the end-of-stream drain fails, so the raw file is closed before
     * muxing begins.
     */
    @Override
    public void stop() throws Exception {
        if (this.codec != null) {
            try {
                this.signalEndOfStream();

                this.fillTimer.report();
                this.muxTimer.report();
                this.encodeTimer.report();
            } finally {
                Logger.log(ScalingMatrix.I(""), 1);
                this.codec.stop();
                this.codec.release();

                if (this.outputChannel != null) {
                    Logger.log(NALUnit.I(""), 1);
                    this.outputChannel.close();
                }
            }

            try {
                // The flag stays true only while muxing runs, so isFinalizing reports true just
                // during that phase.
                this.muxing = true;

                ProfileTimer timer = new ProfileTimer(ScalingMatrix.I(""));
                timer.start();
                this.muxOutput();
                timer.stop();
                timer.report();
            } finally {
                this.muxing = false;
            }
        } else {
            throw new Exception(NALUnit.I(""));
        }
    }

    /**
     * The temporary file is deleted only if muxing returns without throwing.
     */
    private void muxOutput() throws IOException {
        File temp = FileCache.getFile(this.tempPath);
        new AVCMP4Mux().muxH264File(temp, this.muxName, this.timestamps);
        FileCache.deleteRecursively(temp);
    }

    /**
     * With end false, the loop leaves as soon as the codec reports nothing ready, since the
     * timeout is 0. With end true, it keeps polling through TRY_AGAIN_LATER until a buffer flagged
     * end-of-stream arrives.
     */
    private void drainOutput(boolean end) throws IOException {
        int index = this.codec.dequeueOutputBuffer(this.bufferInfo, 0);

        if (this.debug) {
            Logger.log(NALUnit.I("") + index, 1);
        }

        while (true) {
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !end) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // nothing to do for a format change
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                this.outputBuffers = this.codec.getOutputBuffers();
            } else if (index >= 0) {
                // A duplicate is used so that moving position and limit does not change the
                // codec's own buffer.
                ByteBuffer buffer = this.outputBuffers[index].duplicate();
                if (buffer.position() != this.bufferInfo.offset) {
                	Logger.log(ScalingMatrix.I("") + buffer.position(), 1);
                }
                buffer.position(this.bufferInfo.offset);
                buffer.limit(this.bufferInfo.offset + this.bufferInfo.size);
                this.outputChannel.write(buffer.slice());

                // Config data is still written to the file but gets no timestamp, so the timestamp
                // list counts only frame data.
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was written out above
                    if (this.debug) {
                    	Logger.log(NALUnit.I("") + this.bufferInfo.size, 1);
                    }
                    this.bufferInfo.size = 0;
                } else if (this.bufferInfo.size > 0) {
                    // Zero-size buffers, such as an empty end-of-stream buffer, add no timestamp.
                    this.timestamps.add(this.bufferInfo.presentationTimeUs);
                }

                // The buffer is released before the end-of-stream check, so it goes back to the
                // codec even on the final pass.
                this.codec.releaseOutputBuffer(index, false);

                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (this.debug) {
                    	Logger.log(ScalingMatrix.I(""), 1);
                    }
                    break;
                }
            }

            index = this.codec.dequeueOutputBuffer(this.bufferInfo, 0);

            if (this.debug) {
            	Logger.log(NALUnit.I("") + index, 1);
            }
        }
    }

    /**
     * Queues an empty input buffer flagged end-of-stream at the last frame's timestamp, then
     * drains with end true so every pending frame is written before stop releases the codec. It
     * throws if no input buffer frees up within one second.
     */
    private void signalEndOfStream() throws Exception {
        int index = this.codec.dequeueInputBuffer(1000000);
        if (index < 0) {
            throw new Exception(ScalingMatrix.I(""));
        }
        ByteBuffer buffer = this.inputBuffers[index];
        buffer.clear();
        this.codec.queueInputBuffer(index, 0, 0, this.lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (this.debug) {
        	Logger.log(NALUnit.I(""), 1);
        }
        this.drainOutput(true);
    }

    /**
     * Names matching the first prefix are always excluded. Otherwise only names starting with the
     * second prefix are kept. Both checks lowercase the name first.
     */
    private static boolean isExcludedCodec(String name) {
        if (name.toLowerCase().startsWith(NALUnit.I(""))) {
            return true;
        } else {
            if (name.toLowerCase().startsWith(ScalingMatrix.I(""))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Keeps each encoder that passes isExcludedCodec and supports the wanted type, ignoring case;
     * the break adds each codec name at most once.
     */
    public static List<String> listEncoderNames() {
        int numCodecs = MediaCodecList.getCodecCount();
        List<String> out = new ArrayList<String>(numCodecs);
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            if (isExcludedCodec(codecInfo.getName())) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase("")) {
                    out.add(codecInfo.getName());
                    break;
                }
            }
        }
        return out;
    }
}
