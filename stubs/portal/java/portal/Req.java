/*
 * Stand-in portal (not the real web service): one request, with its form fields (names ignore case).
 */
package portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Req {

    public final Portal portal;
    /** The requestType (form field, else the URL's), or "" for a page. */
    public final String type;
    public final String path;
    public final String method;
    /** Every field of the query string and the form body; the last value of a repeated name wins. */
    public final Map<String, String> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Every value of each name, in order (a repeated name keeps them all). */
    public final Map<String, List<String>> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Req(Portal portal, String method, String path, List<String[]> fields) {
        this.portal = portal;
        this.method = method;
        this.path = path;
        for (String[] f : fields) {
            form.put(f[0], f[1]);
            all.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[1]);
        }
        this.type = form.getOrDefault("requestType", "");
    }

    /** The field's value, or "" when absent. */
    public String get(String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }

    public boolean has(String name) {
        return !get(name).isEmpty();
    }

    public int i(String name) {
        String v = get(name).trim();
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    public long l(String name) {
        String v = get(name).trim();
        return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
    }

    public double d(String name) {
        String v = get(name).trim();
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    public boolean b(String name) {
        String v = get(name).trim();
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    /** Every value sent under the name (empty when none). */
    public List<String> list(String name) {
        return all.getOrDefault(name, new ArrayList<>());
    }

    /** The signed-in user (table "user"), by the portal's authenticator; null when the credentials fail. */
    public Row user() {
        return portal.authenticator.apply(this);
    }

    /** The signed-in user, else a login error (code 100). */
    public Row requireUser() {
        Row u = user();
        if (u == null)
            throw new Portal.Fail("Invalid username or password.", 100);
        return u;
    }

    /** The profile (table "profile") named by pmuserexresxrefid among the user's, else the user's first. */
    public Row profile() {
        Row u = user();
        if (u == null)
            return null;
        String id = get("pmuserexresxrefid");
        Row first = null;
        for (Row p : portal.where("profile", "userId", u.s("id"))) {
            if (first == null)
                first = p;
            if (p.s("id").equals(id))
                return p;
        }
        return first;
    }

    /** The profile, else a login error (code 100). */
    public Row requireProfile() {
        Row p = profile();
        if (p == null)
            throw new Portal.Fail("Invalid username or password.", 100);
        return p;
    }
}
