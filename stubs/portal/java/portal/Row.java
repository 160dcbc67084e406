/*
 * Stand-in portal (not the real web service): one record of the portal's in-memory state.
 */
package portal;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Row extends LinkedHashMap<String, String> {

    public Row() {
    }

    public Row(Map<String, String> values) {
        super(values);
    }

    /** The value, or "" when absent. */
    public String s(String key) {
        String v = get(key);
        return v == null ? "" : v;
    }

    public int i(String key) {
        String v = s(key).trim();
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    public long l(String key) {
        String v = s(key).trim();
        return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
    }

    public double d(String key) {
        String v = s(key).trim();
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    /** "1", "true" or "yes" (any case). */
    public boolean b(String key) {
        String v = s(key).trim();
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    /** Sets a value (null removes it) and returns this row. */
    public Row set(String key, Object value) {
        if (value == null)
            remove(key);
        else
            put(key, String.valueOf(value));
        return this;
    }
}
