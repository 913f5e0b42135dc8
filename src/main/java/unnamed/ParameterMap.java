/*
 * Collects string and numeric parameters in a concurrent map and serializes them as a JSON object.
 * Each put asks the Validator to check the key and value, sanitizes them, and then lets the
 * Validator reject the entry against the current map contents before storing it.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ParameterMap {

    public final Map<String, Object> entries = new ConcurrentHashMap<String, Object>();
    final Validator validator;

    public ParameterMap(final Validator validator) {
        this.validator = validator;
    }

    /**
     * An invalid key or value is dropped silently. For strings both key and value are sanitized;
     * the numeric overload sanitizes only the key.
     */
    public void put(final String key, final String value) {
        if (validator.isInvalid(key, "key") || validator.isInvalid(value, "value")) {
            return;
        }

        store(validator.sanitize(key), validator.sanitize(value));
    }

    public void put(final String key, final Number value) {
        if (validator.isInvalid(key, "key") || validator.isInvalid(value, "value")) {
            return;
        }

        store(validator.sanitize(key), value);
    }

    /**
     * Storing an existing key replaces its value unless isRejected refuses it based on the current
     * entries.
     */
    void store(final String key, final Object value) {
        if (validator.isRejected(entries, key)) {
            return;
        }

        entries.put(key, value);
    }

    @Override
    public String toString() {
        return new JSONObject(entries).toString();
    }
}
