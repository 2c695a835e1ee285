/*
 * Checks the three XmlAttributes.getAttribute overloads on one element, where the type of the
 * default (boolean, int or long) picks the overload. Each case should return the parsed value, or
 * the default when the attribute is missing or does not parse.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class XmlAttributesTest {

    @Test
    public void absentOrUnreadableAttributesGiveTheDefault() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a on=\"TRUE\" off=\"false\" word=\"yes\" n=\"42\" big=\"12345678901\" bad=\"4x\"/>"));
        // One next() moves from the document start to the element's start tag, where its
        // attributes can be read.
        parser.next();

        // TRUE in capitals reads as true, so the boolean parse ignores case.
        assertTrue(XmlAttributes.getAttribute(parser, "on", false));
        assertFalse(XmlAttributes.getAttribute(parser, "off", true));
        // "yes" with default true gives true, which fits the rule that an unreadable boolean gives
        // back the default.
        assertTrue(XmlAttributes.getAttribute(parser, "word", true));
        assertFalse(XmlAttributes.getAttribute(parser, "missing", false));
        assertEquals(42, XmlAttributes.getAttribute(parser, "n", 7));
        assertEquals(7, XmlAttributes.getAttribute(parser, "bad", 7));
        assertEquals(7, XmlAttributes.getAttribute(parser, "missing", 7));
        // 12345678901 is beyond int range, so only the long overload can return it.
        assertEquals(12345678901L, XmlAttributes.getAttribute(parser, "big", -1L));
        assertEquals(-1L, XmlAttributes.getAttribute(parser, "bad", -1L));
        assertEquals(-1L, XmlAttributes.getAttribute(parser, "missing", -1L));
    }
}
