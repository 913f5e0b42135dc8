// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the screen capture
// manager. No screens are captured on this host: it only keeps its settings and whether it was
// started.
package unnamed;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

class CaptureManager {
    interface Listener {
        void flushRecording() throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
                InvocationTargetException, NoSuchAlgorithmException;

        void reportEvent(String name);

        void onTaskReady(RecordingTask task) throws ClassNotFoundException, IllegalAccessException,
                NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

        void attachViews(RecordingTask task, List<View> baseViewList);
    }

    private static CaptureManager instance;
    private String configuration;
    private Listener listener;
    private boolean started;

    static synchronized CaptureManager getInstance() {
        if (instance == null) {
            instance = new CaptureManager();
        }
        return instance;
    }

    static boolean isActive() {
        return getInstance().started;
    }

    void configure(String configuration) {
        this.configuration = configuration;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void start() {
        started = true;
    }
}
