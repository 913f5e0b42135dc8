// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: removal of cached session
// resources. No resources are cached on this host, so there is nothing to remove.
package unnamed;

class ResourceCleaner {
    static void clean() {
    }
}
