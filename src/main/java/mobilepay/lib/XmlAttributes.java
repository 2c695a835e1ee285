/*
 * Reads one XML attribute as a boolean, an int or a long, and returns the caller's default when
 * the attribute is absent or doesn't parse.
 */
package mobilepay.lib;

import org.xmlpull.v1.XmlPullParser;

/**
 * Typed attribute reads: an absent or unreadable attribute gives the default.
 */
public class XmlAttributes {

    public static boolean getAttribute(XmlPullParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // Case is ignored, so TRUE and True both give true. Any other text, such as yes or 1,
        // gives the default.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    public static int getAttribute(XmlPullParser parser, String name, int defaultValue) {
        try {
            // An absent attribute comes back as null, which Integer.parseInt rejects with
            // NumberFormatException, so it also gives the default. For example, "12" gives 12 and
            // "12px" gives the default.
            return Integer.parseInt(parser.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getAttribute(XmlPullParser parser, String name, long defaultValue) {
        try {
            // Same rule as the int form, with Long.parseLong.
            return Long.parseLong(parser.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
