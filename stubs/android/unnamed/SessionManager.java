// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the session manager that
// holds the recording tasks of the app's windows. No windows are recorded on this host, so it has
// no tasks.
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class SessionManager {
    interface Listener extends OrientationHolder {
        void scheduleShutdown();

        void onSessionReset();

        void onSettingsChanged(Orientation orientation);
    }

    private static SessionManager instance;
    private Listener listener;
    private boolean started;

    static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void start() {
        started = true;
    }

    void stop() {
        started = false;
    }

    List<RecordingTask> getTasks() {
        return new ArrayList<RecordingTask>();
    }

    /** The task recording the window that holds the view; none records any window here. */
    RecordingTask findTask(View view) {
        return null;
    }
}
