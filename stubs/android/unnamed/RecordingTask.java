// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the recording of one app
// window: it keeps the window and the views attached to it; no frames are taken on this host.
package unnamed;

import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

class RecordingTask {
    private final Window window;
    private final List<View> views = new ArrayList<View>();
    private boolean prepared;
    private boolean started;

    RecordingTask(Window window) {
        this.window = window;
    }

    void prepare() {
        prepared = true;
    }

    void start() {
        started = true;
    }

    void attach(List<View> baseViews) {
        views.clear();
        views.addAll(baseViews);
    }

    Window getWindow() {
        return window;
    }
}
