package mobilepay.lib;

import java.util.Locale;

/**
 * The one form product names are stored and looked up in.
 */
public class ProductNames {

    public static String normalize(String productName) {
        // Locale.US keeps lower-casing independent of the device language, for example of the
        // Turkish dotted I.
        return productName == null ? null : productName.trim().toLowerCase(Locale.US);
    }
}
