// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the checks of custom event
// parameters: isInvalid answers true for a value to refuse, sanitize cleans a string, isRejected
// answers true when a key may not be added to the map.
package unnamed;

import java.util.Map;

interface Validator {
    boolean isInvalid(Object value, String what);

    String sanitize(String value);

    boolean isRejected(Map<String, Object> entries, String key);
}
