/*
 * Stand-in portal (not the real web service): builds the XML answers that the app's SAX parsers read.
 */
package portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public final class Xml {

    private final StringBuilder out = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();

    private Xml() {
    }

    /** A document whose root element is the given name; toString() closes what is open. */
    public static Xml root(String name) {
        Xml x = new Xml();
        x.out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        return x.open(name);
    }

    /** Opens an element; close() ends it. */
    public Xml open(String name) {
        out.append('<').append(name).append('>');
        open.push(name);
        return this;
    }

    public Xml close() {
        out.append("</").append(open.pop()).append('>');
        return this;
    }

    /** A leaf element holding the escaped text of the value (null gives an empty element). */
    public Xml add(String name, Object value) {
        out.append('<').append(name).append('>');
        if (value != null)
            out.append(escape(String.valueOf(value)));
        out.append("</").append(name).append('>');
        return this;
    }

    /** Adds each field of the row as a leaf element, under the row's own names. */
    public Xml fields(Row row) {
        row.forEach(this::add);
        return this;
    }

    /** Raw, already well-formed XML. */
    public Xml raw(String xml) {
        out.append(xml);
        return this;
    }

    @Override
    public String toString() {
        while (!open.isEmpty())
            close();
        return out.toString();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The error answer WebServiceUtil reads: URL-encoded <Error> text and an <ErrorCode>. */
    public static String error(String message, int code) {
        return root("Result")
                .add("Error", URLEncoder.encode(message, StandardCharsets.UTF_8))
                .add("ErrorCode", code)
                .toString();
    }
}
