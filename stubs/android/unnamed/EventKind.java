// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the kind of a frame event
// (package unnamed names none of the kinds).
package unnamed;

enum EventKind {
}
