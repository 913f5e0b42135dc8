// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the orientation type
// that ViewUtils names; its constants are the rotation values of DeviceInfo.Orientation.
package unnamed;

interface Orientation {
    OrientationHolder.Orientation ROTATION_0 = OrientationHolder.Orientation.ROTATION_0;
    OrientationHolder.Orientation ROTATION_90 = OrientationHolder.Orientation.ROTATION_90;
    OrientationHolder.Orientation ROTATION_180 = OrientationHolder.Orientation.ROTATION_180;
    OrientationHolder.Orientation ROTATION_270 = OrientationHolder.Orientation.ROTATION_270;
}
