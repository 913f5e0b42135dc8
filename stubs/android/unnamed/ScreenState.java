// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the touch pointers on
// screen: a pointer's id as the gesture code stores it.
package unnamed;

class ScreenState {
    private static ScreenState instance;

    static synchronized ScreenState getInstance() {
        if (instance == null) {
            instance = new ScreenState();
        }
        return instance;
    }

    short getPointerId(int pointerId) {
        return (short) pointerId;
    }
}
