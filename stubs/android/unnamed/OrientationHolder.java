// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the screen
// orientation enum. DeviceInfo implements this holder, so DeviceInfo.Orientation names it, and
// SessionManager.Listener extends it, so SessionController's Orientation names it too.
package unnamed;

interface OrientationHolder {
    enum Orientation implements unnamed.Orientation {
        UNSPECIFIED, PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE, DEFAULT,
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
    }
}
