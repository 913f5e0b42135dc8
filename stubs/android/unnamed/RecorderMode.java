// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the video recorder mode
// (public: com.appsee.AppseeNativeExtensions names it).
package unnamed;

public enum RecorderMode {
    NONE, LEGACY, MP4, ENCODER
}
