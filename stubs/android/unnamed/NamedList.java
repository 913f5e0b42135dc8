// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: a named rule from the
// server settings: name, type and its list of values.
package unnamed;

import org.json.JSONArray;

class NamedList {
    final String name;
    final String type;
    final JSONArray values;

    NamedList(String name, String type, JSONArray values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }
}
