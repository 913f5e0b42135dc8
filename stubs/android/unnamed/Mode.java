// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the SDK's run mode.
package unnamed;

enum Mode {
    DEFAULT, DEBUG
}
