// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the type of network.
package unnamed;

enum NetworkType {
    UNDETERMINED, NOT_CONNECTED, WIFI, MOBILE
}
