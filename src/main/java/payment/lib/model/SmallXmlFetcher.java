/*
 * Reads the version attribute of the first element in a service description bundled with the app,
 * using a pull parser. It returns null when the resource is absent, when that element has no
 * version attribute, or when reading fails.
 */
package payment.lib.model;

import android.content.Context;

import java.io.InputStream;

import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Localizer;
import mobilepay.lib.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads service descriptions bundled with the app.
 */
public class SmallXmlFetcher {

    /**
     * The version attribute of the bundled xml/&lt;serviceId&gt;.xml, or null when the bundle has
     * no such service.
     */
    public static String getBundleVersion(Context context, String serviceId, DeviceUtils.OperatorInfo operatorInfo) {
        // The path is built from the service id, so the id "abc" opens "/xml/abc.xml".
        InputStream stream = Localizer.openResourceStream(context, "/xml/" + serviceId + ".xml");
        if (stream == null) {
            return null;
        }
        // Try-with-resources closes the stream on every path, including the early return from
        // inside the loop.
        try (InputStream in = stream) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only the first start tag is looked at. XmlPullParser returns null for an
                // attribute that is not there.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    return parser.getAttributeValue(null, "version");
                }
            }
        } catch (Exception e) {
            // A read or parse failure is logged and the method falls through to return null.
            Logger.error("Can't read bundled service " + serviceId, e);
        }
        return null;
    }
}
