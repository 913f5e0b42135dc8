// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the first-run screen
// recorder. Nothing is recorded on this host.
package unnamed;

class ScreenRecorder2 {
    private static ScreenRecorder2 instance;

    static synchronized ScreenRecorder2 getInstance() {
        if (instance == null) {
            instance = new ScreenRecorder2();
        }
        return instance;
    }

    void start() {
    }
}
