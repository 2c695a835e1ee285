/*
 * Builds a URI from path segments and query parameters. The parameters are held in a
 * case-insensitively ordered map until build(), then appended in that order. When a sign key was
 * set, they are followed by a "sig" parameter hashed from the concatenated pairs plus the key.
 * Each build() appends to the same Uri.Builder, so a second call adds every parameter again.
 */
package mobilepay.lib;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

public class SignedUriBuilder {
    private Uri.Builder builder;
    private boolean signed;
    private String signKey;
    /**
     * Keys that differ only in case count as equal. addParam("Id","1") followed by
     * addParam("id","2") keeps one entry, spelled "Id", with value 2.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    public SignedUriBuilder() {
        this.builder = new Uri.Builder();
    }

    public SignedUriBuilder(Uri.Builder builder) {
        this.builder = builder;
    }

    public SignedUriBuilder appendPath(String path) {
        // The path is appended as already encoded, so callers must escape it themselves.
        builder.appendEncodedPath(path);
        return this;
    }

    public SignedUriBuilder setSignKey(String signKey) {
        signed = true;
        this.signKey = signKey;
        return this;
    }

    public SignedUriBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Uri build() {
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            builder.appendQueryParameter((String) e.getKey(), (String) e.getValue());
        }

        if (signed) {
            StringBuilder sb = new StringBuilder();
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                sb.append((String) e.getKey()).append('=').append((String) e.getValue());
            }
            // Pairs are joined with no separators and the key goes last: A=1 and b=2 with key k
            // hash "A=1b=2k". Values enter the hash unencoded.
            sb.append(signKey);

            String toSign = sb.toString();
            Logger.debug("signing request parameters");
            builder.appendQueryParameter("sig", Hasher.hash(toSign));
        }
        return builder.build();
    }
}
