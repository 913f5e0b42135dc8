// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the soft keyboard watcher.
// Nothing watches the keyboard on this host, so it is never seen as shown nor full screen.
package unnamed;

class KeyboardMonitor {
    interface StateListener {
        void onFullscreenChanged(boolean isFullscreen);

        void onKeyboardChanged(boolean isVisible, boolean shouldReport);
    }

    private static KeyboardMonitor instance;
    private StateListener listener;
    private boolean keyboardVisible;
    private boolean fullscreen;

    static synchronized KeyboardMonitor getInstance() {
        if (instance == null) {
            instance = new KeyboardMonitor();
        }
        return instance;
    }

    boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    boolean isFullscreen() {
        return fullscreen;
    }

    void setListener(StateListener listener) {
        this.listener = listener;
    }
}
