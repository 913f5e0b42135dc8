// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the priority of the SDK's
// task executor.
package unnamed;

enum ExecutorPriority {
    MAIN, RESUME, TIMEOUT
}
