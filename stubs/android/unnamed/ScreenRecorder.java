// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the screen recorder's
// state. No frames are recorded on this host; it keeps running/recording/paused and the clock
// time (SystemClock.elapsedRealtime) at which it started, 0 when it has not.
package unnamed;

import android.os.SystemClock;

class ScreenRecorder {
    private static ScreenRecorder instance;
    private long startTime;
    private boolean running;
    private boolean recording;
    private boolean paused;

    static synchronized ScreenRecorder getInstance() {
        if (instance == null) {
            instance = new ScreenRecorder();
        }
        return instance;
    }

    long getElapsedTime() {
        return startTime;
    }

    void start() {
        startTime = SystemClock.elapsedRealtime();
        running = true;
        paused = false;
    }

    void reset() {
        startTime = 0;
        running = false;
        recording = false;
        paused = false;
    }

    boolean isRunning() {
        return running;
    }

    void stop() {
        running = false;
    }

    boolean isRecording() {
        return recording;
    }

    void setRecording(boolean recording) {
        this.recording = recording;
    }

    void pause() {
        paused = true;
    }

    boolean isPaused() {
        return paused;
    }
}
