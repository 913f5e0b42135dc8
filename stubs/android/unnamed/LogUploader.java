// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the session uploader.
// Nothing is uploaded from this host: there is no server to sync settings with and no queue.
package unnamed;

class LogUploader {
    private static LogUploader instance;

    static synchronized LogUploader getInstance() {
        if (instance == null) {
            instance = new LogUploader();
        }
        return instance;
    }

    void syncSettings() {
    }

    void start() {
    }

    void clearQueue() {
    }
}
