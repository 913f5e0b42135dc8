// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the native session start.
// There is no native library on this host, so there is nothing to start.
package unnamed;

class Session {
    static void start() {
    }
}
