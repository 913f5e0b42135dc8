package unnamed;

import org.jcodec.CAVLCReader;
import org.jcodec.JCodecUtil;

/**
 * Gathers timing statistics on code blocks run between start() and stop()
 */
class ProfileTimer {
    /**
     * Time of the last start() call
     */
    private long startNanos;
    /**
     * Label string used for this timer
     */
    private String label;
    private int count;
    private long totalNanos;

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        totalNanos += System.nanoTime() - startNanos;
        count++;
    }

    public void reset() {
        count = 0;
        totalNanos = 0;
    }

    /**
     * @param label Tag used to identify this timer
     */
    public ProfileTimer(String label) {
        this.label = label;
    }

    /**
     * Send the current statistics to the logger
     * <p/>
     * Logs the number of samples and the average time spent in milliseconds.
     */
    public void report() {
        // How long did it take?
        if (count == 0) {
            Logger.log(CAVLCReader.I("") + label + JCodecUtil.I("") + count + CAVLCReader.I(""), 1);
        } else {
            Logger.log(JCodecUtil.I("") + label + CAVLCReader.I("") + count + JCodecUtil.I("") + (totalNanos / (1000000L * count)) + CAVLCReader.I(""), 1);
        }
    }
}
