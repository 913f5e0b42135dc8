// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the kind of a frame event
// (no kinds are named by the code that exists).
package unnamed;

enum EventKind {
}
