package mcsserver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the customer-service server stand-in: one XML element with its attributes, children and
 * text, read from a pull parser (namespaces not processed, so xmlns is an attribute) and written
 * back as text.
 */
public class Xml {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Xml> kids = new ArrayList<>();
    public String text = "";

    public Xml(String name) {
        this.name = name;
    }

    /** Reads the element whose start tag the parser is on, up to its end tag. */
    public static Xml read(XmlPullParser parser) throws XmlPullParserException, IOException {
        Xml el = new Xml(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            el.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                el.kids.add(read(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        el.text = text.toString();
        return el;
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public Xml attr(String key, Object value) {
        if (value != null) attrs.put(key, String.valueOf(value));
        return this;
    }

    /** The first child with this name, and this xmlns where one is given. */
    public Xml kid(String name, String ns) {
        for (Xml kid : kids) {
            if (kid.name.equals(name) && (ns == null || ns.equals(kid.attr("xmlns")))) return kid;
        }
        return null;
    }

    public Xml kid(String name) {
        return kid(name, null);
    }

    /** The text of a child, or null. */
    public String kidText(String name) {
        Xml kid = kid(name);
        return kid == null ? null : kid.text;
    }

    public Xml add(Xml kid) {
        kids.add(kid);
        return this;
    }

    /** Adds a child and returns it. */
    public Xml child(String name, String ns) {
        Xml kid = new Xml(name).attr("xmlns", ns);
        kids.add(kid);
        return kid;
    }

    public Xml text(Object text) {
        this.text = String.valueOf(text);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (kids.isEmpty() && text.isEmpty()) return sb.append("/>").toString();
        sb.append('>').append(escape(text));
        for (Xml kid : kids) sb.append(kid);
        return sb.append("</").append(name).append('>').toString();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
