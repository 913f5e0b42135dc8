// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the reporter of the
// window on screen. No windows are recorded on this host, so there is nothing to report.
package unnamed;

class WindowReporter {
    private static WindowReporter instance;

    static synchronized WindowReporter getInstance() {
        if (instance == null) {
            instance = new WindowReporter();
        }
        return instance;
    }

    void reset() {
    }

    void reportCurrentWindow() {
    }
}
