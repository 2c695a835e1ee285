/*
 * Resolves localized strings and density-specific images for the SDK. Strings come from an opened
 * translation zip when one is set, otherwise from a bundle zip in the app's files directory and
 * then classpath resources; images always use the bundle-then-classpath route. getString keeps a
 * per-locale list of candidate strings.xml files, built by loadStringFiles, plus a name-to-value
 * cache. Both are reset whenever the locale, resource path or translation zip changes.
 * updateTranslations compares versions kept in SharedPreferences and either opens a local
 * translation zip or starts TranslationDownloader, whose response handler saves the file and calls
 * updateTranslations again so the zip gets opened.
 */
package mobilepay.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mp.Analytics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Localization library for the Android SDK
 */
public class Localizer {

    /**
     * Version whose translations are active; the code treats 131205 as the marker for built-in
     * resources with no translation zip, both as the preference default and as the value restored
     * when a zip cannot be opened.
     */
    public static int translationVersion = 131205;
    /**
     * Prefix for bundle and classpath lookups of images and, when no translation zip is open, of
     * string files.
     */
    public static String resourcePath = "/fortumo_res/";

    /**
     * Opened translation zip; while non-null, string files are read only from it and
     * loadStringFiles builds their names under the fixed default prefix instead of resourcePath.
     */
    private static ZipFile resourceZip;
    /**
     * Keyed by the file name without density folder; WeakHashMap holds keys weakly, so an entry
     * may be dropped once its key string is no longer referenced elsewhere.
     */
    private static WeakHashMap drawableCache = new WeakHashMap();
    /**
     * Maps string names to their raw values before parameter replacement; findStringInXml fills
     * it.
     */
    private static WeakHashMap stringCache = new WeakHashMap();    
    /**
     * Locale that stringFiles was built for; null forces a rebuild on the next getString.
     */
    private static Locale cachedLocale;
    /**
     * Candidate string files for cachedLocale, most specific first. getString rebuilds this list
     * when the locale differs.
     */
    private static List stringFiles = new ArrayList();

    /**
     * Applies a non-empty path saved in the SDK preferences through setResourcePath; with no saved
     * value the current path is kept.
     */
    public static void loadResourcePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        String resourcePath = prefs.getString("resouce_path", null);
        if (!TextUtils.isEmpty(resourcePath)) {
            setResourcePath(resourcePath);
        }
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    /**
     * Appends a trailing slash so file names can be concatenated, e.g. "/res" becomes "/res/". An
     * empty string throws StringIndexOutOfBoundsException. Resetting cachedLocale makes the next
     * getString rebuild the file list under the new path.
     */
    public static void setResourcePath(String resourcePath) {
        if (resourcePath.charAt(resourcePath.length() - 1) != '/') {
            resourcePath += '/';
        }
        Logger.debug("Resource path: " + resourcePath);
        stringCache.clear();
        cachedLocale = null;
        Localizer.resourcePath = resourcePath;
    }

    /**
     * Tries each folder from listDensityFolders in order and decodes the first PNG that opens;
     * e.g. on a 240 dpi screen "icon" is tried as drawable-hdpi/icon.png, then drawable-mdpi, then
     * drawable-ldpi, all under resourcePath. Returns null if none opens.
     */
    private static Bitmap loadBitmap(Context context, String fileName) {
        InputStream resStream = null;

        for (String density : listDensityFolders(context)) {
            resStream = openResourceStream(context, resourcePath + density + fileName + ".png");
            if (resStream != null) {
                Logger.debug("Loaded image: " + resourcePath + density + fileName +  ".png");
                break;
            }
        }

        if (resStream == null) {
            Logger.warn("Couldn't load image: " + resourcePath + resourcePath + fileName + ".png");
            return null;
        }

        //Load bitmap from file & close stream
        Bitmap bmp = BitmapFactory.decodeStream(resStream);
        // The bitmap is already decoded, so a failing close is ignored.
        try {
            resStream.close();
        } catch (IOException e) {}
        return bmp;    	
    }

    /**
     * Returns the cached drawable or builds one from loadBitmap. A missing image returns null
     * without caching, so later calls look again.
     */
    public static Drawable getDrawable(Context context, String fileName) {
        Object cached = drawableCache.get(fileName);
        Drawable draw = null;

        if (cached != null) {
            draw = (Drawable)cached;
        } else {
            Bitmap bmp = loadBitmap(context, fileName);
            if (bmp == null) {
                return null;
            }

            //Ninepatch?
            byte[] chunk = bmp.getNinePatchChunk();
            // A bitmap carrying a nine-patch chunk keeps its stretch regions; its padding is an
            // empty Rect.
            if (NinePatch.isNinePatchChunk(chunk)) {
                Logger.debug("it's ninepatch!");
                draw = new NinePatchDrawable(bmp, chunk, new Rect(), null);
            } else {            	
                //Regular file based on pixels
                BitmapDrawable bmpDraw = new BitmapDrawable(bmp);

                Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics(); 
                display.getMetrics(metrics);

                // Scales from the bitmap's density to the display's, so an image found in a
                // lower-density fallback folder is enlarged rather than drawn at raw pixel size.
                bmpDraw.setTargetDensity(metrics);
                draw = bmpDraw;                
            }

            drawableCache.put(fileName, draw);
        }

        return draw;
    }

    /**
     * Lookup order is the cache, then each file in stringFiles, then BundledText, then the literal
     * "NULL". Placeholders %0%, %1%, ... take params by position; e.g. "Pay %0% for %1%" with ("1
     * EUR", "coins") gives "Pay 1 EUR for coins".
     */
    public static String getString(Context context, String name, String... params) {
        Resources resources = context.getResources();
        Locale currentLocale = resources.getConfiguration().locale;
        String value = null;

        //If locale changed - re-search files
        if (!currentLocale.equals(cachedLocale)) {
            stringCache.clear();
            cachedLocale = currentLocale;
            //Rebuild stringFiles for the new locale
            loadStringFiles(context, currentLocale);
        }

        //Search in cache
        value = (String)stringCache.get(name);

        if (value == null) {
            //Find files to search through 
            Iterator fileNameIter = stringFiles.iterator();

            //Search until found
            while (fileNameIter.hasNext() && value == null) {
                // Files are opened one at a time and the loop stops at the first hit, so a region
                // file wins over the language file and the English one.
                String fileName = (String)fileNameIter.next(); 

                InputStream stream = openStringStream(context, fileName);
                value = findStringInXml(stream, name);
            }
        }

        //Fall back to bundled text
        if (value == null) {
            // BundledText is keyed by the same string names as the XML files.
            value = BundledText.getText(name);
        }

        //Replace params
        if (value != null) {
            // String.replace substitutes every occurrence of the placeholder. A placeholder
            // missing from the text, or a null param, is only logged and the text is left as it
            // was.
            for (int i = 0; i < params.length; i++) {
                String searchString = "%" + String.valueOf(i) + "%";

                if ((value.indexOf(searchString) >= 0) && (params[i] != null)) {
                    value = value.replace(searchString, params[i]);
                } else {
                    Logger.warn("Param " + searchString + " isn't found in string " + name + ".");
                }
            }
        } else {
            // Callers receive the text "NULL" rather than null when no source has the name.
            value = "NULL";
        }

        return value;
    }

    /**
     * Locates XML resource "string" with the name "name" from stream containing resource XML
     */
    private static String findStringInXml(InputStream stream, String name) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);

            //Search until END_DOCUMENT or string found
            int evt = parser.getEventType();
            // Only the first matching string element counts; nextText returns its text content.
            // The finally block closes the stream on both the found and the not-found path, and a
            // parse error is logged and yields null.
            while (evt != XmlPullParser.END_DOCUMENT) {                    	
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && parser.getName().equalsIgnoreCase("string")
                        && (name.equals(parser.getAttributeValue(null, "name")))) {
                    String value = parser.nextText();
                    //Puts to the cache
                    stringCache.put(name, value);
                    return value;
                }
                evt = parser.next();            	
            }
        } catch (Exception e) {
            Logger.error("Can't parse strings XML while looking for " + name, e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Locates correct string resources XML files and stores them in stringFiles
     */
    private static void loadStringFiles(Context context, Locale locale) {
        // For locale de_DE and resourcePath "/res/" the candidates are
        // /res/values-de-rDE/strings.xml, /res/values-de/strings.xml and
        // /res/values-en/strings.xml, in that order; only those that open are kept.
        stringFiles.clear();

        List fileNames = new ArrayList(3);

        //Make strings.xml filenames
        String basicFileName = "/values";
        String langFileName = basicFileName + "-" + locale.getLanguage();
        String regionFileName = langFileName + "-r" + locale.getCountry();

        // substring(1) drops the leading slash because the prefix already ends with one.
        if (resourceZip == null) {
            basicFileName = resourcePath + basicFileName.substring(1);
            langFileName = resourcePath + langFileName.substring(1);
            regionFileName = resourcePath + regionFileName.substring(1);
        } else {
            basicFileName = "/fortumo_res/" + basicFileName.substring(1);
            langFileName = "/fortumo_res/" + langFileName.substring(1);
            regionFileName = "/fortumo_res/" + regionFileName.substring(1);
        }

        //Maintain order of insertion (specific->general)
        fileNames.add(regionFileName + "/strings.xml");
        fileNames.add(langFileName + "/strings.xml");    	    	
        fileNames.add(basicFileName + "-en/strings.xml"); //fallback to en

        Iterator fileNameIter = fileNames.iterator();

        while (fileNameIter.hasNext()) {
            String fileName = (String)fileNameIter.next();
            // Opening serves only as an existence check, so the stream is closed straight away.
            InputStream stream = openStringStream(context, fileName);
            if (stream != null) {				
                stringFiles.add(fileName);				

                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns bundle stream, reading from file beginning with "/"
     */
    private static InputStream openBundleStream(Context context, String resourceFileName) {
        // Resource names start with "/"; openZipEntry strips it to match zip entry names.
        return openZipEntry(context, "fortumo_bundle.zip", resourceFileName);	
    }
    
    /**
     * Open entry of any zip file in files dir
     */
    private static InputStream openZipEntry(Context context, String zipFileName, String resourceFileName) {
        // The zip is reopened on each call and stays open as long as the returned stream; a
        // missing zip or missing entry yields null.
        String path = context.getFilesDir().getAbsolutePath()
                + File.separator + zipFileName;
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(path);
        } catch (IOException e) {
            // No bundle file, ok
            return null;
        }
        ZipEntry zipEntry = zipFile.getEntry(resourceFileName.substring(1));
        try {
            if (zipEntry != null) {
                // Closing the returned stream closes the zip file too.
                return new FilterInputStream(zipFile.getInputStream(zipEntry)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        zipFile.close();
                    }
                };
            }
            // No stream took ownership of the zip, so it is closed here.
            zipFile.close();
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns input stream for a resource file, obtaining it from the bundle zip or else from jar resources
     */
    public static InputStream openResourceStream(Context context, String resourceFileName) {
        InputStream ret;
        ret = openBundleStream(context, resourceFileName);
        if (ret == null) {
            // A name starting with "/" is resolved from the classpath root rather than relative to
            // this class's package.
            ret = Localizer.class.getResourceAsStream(resourceFileName);
        }
        return ret;
    }
    
    /**
     * List ids of all services bundled; empty list if none
     */
    public static List listServiceIds(Context context) {
        // An entry "xml/abc.xml" yields "abc": the segment after the separator, cut at its first
        // dot. Entries outside xml/ or without the .xml ending are ignored; a missing or
        // unreadable zip yields an empty list.
        List result = new ArrayList();
        String path = context.getFilesDir().getAbsolutePath()
                + File.separator + "fortumo_bundle.zip";
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(path);
            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                String next = ((ZipEntry)e.nextElement()).getName();
                if (next.startsWith("xml/") && next.endsWith(".xml")) { 
                    result.add(next.split(File.separator)[1].split("\\.")[0]);
                }
            }
            zipFile.close();
        } catch (IOException e1) {
            Logger.error("exception getServiceIdsFromBundleZip");
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Returns stream of a string resources file, from zip if present
     */
    private static InputStream openStringStream(Context context, String fileName) {
        //If it's not set, just search resources
        if (resourceZip == null) {
            return openResourceStream(context, fileName);
        }
        else {
            ZipEntry entry = resourceZip.getEntry(fileName.substring(1));
            if (entry != null) {
                try {
                    return resourceZip.getInputStream(entry);
                } catch (IOException e) {                		
                }
            }
        }

        return null;
    }

    /**
     * Creates a list of resource density folders to try in order of search.
     */
    private static String[] listDensityFolders(Context context) {
        // Reads densityDpi by reflection and returns folders from the matching density down to
        // ldpi; e.g. 320 gives xhdpi, hdpi, mdpi, ldpi. Densities not listed get xhdpi, hdpi and
        // mdpi, and a failed lookup gives mdpi only.
        String basePath = "drawable";
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics(); 
        display.getMetrics(metrics);
        try {
            Field totalDensity = DisplayMetrics.class.getField("densityDpi");
            int density = totalDensity.getInt(metrics);
            Logger.debug("Display density: " + density);

            if (density == 120) {
                return new String[]{basePath + "-ldpi/"};
            } else if (density == 160) {
                return new String[]{basePath + "-mdpi/", basePath + "-ldpi/"};
            } else if (density == 240) {
                return new String[]{basePath + "-hdpi/", basePath + "-mdpi/", basePath + "-ldpi/"};
            } else if (density == 320) {
                return new String[]{basePath + "-xhdpi/", basePath + "-hdpi/", basePath + "-mdpi/", basePath + "-ldpi/"};
            } else if (density == 480) {
                return new String[]{basePath + "-xxhdpi/", basePath + "-xhdpi/", basePath + "-hdpi/", basePath + "-mdpi/", basePath + "-ldpi/"};
            } else if (density == 640) {
                return new String[]{basePath + "-xxxhdpi/", basePath + "-xxhdpi/", basePath + "-xhdpi/", basePath + "-hdpi/", basePath + "-mdpi/", basePath + "-ldpi/"};
            } else {
                Logger.debug("no density matched, providing default");
                return new String[]{basePath + "-xhdpi/", basePath + "-hdpi/", basePath + "-mdpi/"};
            }
        } catch (Exception e) {
            Logger.error("Exception while determining screen size");
            return new String[]{basePath + "-mdpi/"};
        }
    }

    /**
     * Download translation files and set up new ZIP
     */
    public static void updateTranslations(Context context, int newVer) {
        // A version older than the active one is ignored outright.
        if (translationVersion > newVer) {
            return;
        }
        if (resourceZip != null) {
            Logger.debug("Resource file: " + resourceZip.getName());
        }
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        int oldVer = prefs.getInt("translate_ver", 131205);
        // The stored version only rises, so loadTranslations later asks for the newest version
        // seen, even if its file has not finished downloading.
        if (oldVer < newVer) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("translate_ver", newVer);
            EditorCompat.applyEditor(editor);
        }
        Analytics.addParameter("translation version", Integer.toString(newVer));
        // Re-requesting the active version changes nothing.
        if (newVer == translationVersion) {
            return;
        } else if (newVer == 131205) {
            // Reverts string lookups to resources outside any translation zip.
            resourceZip = null;
            stringCache.clear();
            // other parameters unaffected
        } else {    
            File translationFile = getTranslationFile(context, newVer);
            if (translationFile.exists()) {
                // The active version changes only once the file exists; if opening it fails, the
                // built-in marker is restored and resourceZip keeps its previous value.
                translationVersion = newVer;
                try {
                    resourceZip = new ZipFile(translationFile);	
                    //Clear cache
                    stringCache.clear();
                    // Resetting cachedLocale forces getString to rebuild stringFiles against the
                    // zip on its next call.
                    cachedLocale = null;
                } catch (IOException e) {
                    Logger.error("Can't read zip file, fallback to built-in resources.");
                    translationVersion = 131205;
                }
            } else {
                // Asynchronous; the downloader's onResponse writes the file and calls
                // updateTranslations again, which then takes the branch above.
                new TranslationDownloader(context, newVer).download();	    	    	
            }
        }
    }
    
    /**
     * Reapplies the version saved in preferences, opening its zip or starting its download if the
     * file is absent.
     */
    public static void loadTranslations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
        int translationVer = prefs.getInt("translate_ver", 131205);
        updateTranslations(context, translationVer);
    }
    
    /**
     * Get File object of location of translation 
     */
    private static File getTranslationFile(Context context, int trVer) {
        // The name embeds the version, so each version gets its own file and one already
        // downloaded is reused.
        return context.getFileStreamPath("fortumo_values" + trVer + ".zip");
    }
    
    /**
     * Downloads "<version>.zip" from the server's translations path using a signed URI, then saves
     * it and reapplies that version.
     */
    public static class TranslationDownloader extends BaseHttpRequest {

        /**
         * Holds the requested version, not the active one; it hides the outer static field inside
         * this class.
         */
        private int translationVersion;
        
        public TranslationDownloader(Context context, int trVer) {
            super(context);
            this.translationVersion = trVer;
        }
        
        public void download() {
            SignedUriBuilder builder = new SignedUriBuilder(parseUri("https://api.fortumo.com/"));
            builder.appendPath("in-app");
            builder.appendPath("android");
            builder.appendPath("translations");
            builder.appendPath(translationVersion + ".zip");
            String reqUri = builder.build().toString();
            executeAsync(new HttpRequestConfig(reqUri));
        }
        
        @Override
        protected void onResponse(HttpResponseData result) throws IOException {
            Logger.debug("resp received, status=" + result.statusCode);
            // Nothing is written on failure, so a later updateTranslations call for this version
            // starts another download.
            if (result.stream == null || result.error != null) {
                Logger.error("Error when downloading translations");
                return;
            }
            // false overwrites any existing file with this name instead of appending.
            FileOutputStream output = 
                    new FileOutputStream(
                            getTranslationFile(context, translationVersion), 
                            false);
            try {
                copyStream(result.stream, output);
            } finally {
                output.close();
            }
            Logger.debug("File saved");
            // The file now exists, so this call opens it as resourceZip.
            updateTranslations(context, translationVersion);
        }
    };
    
    /**
     * Converts DP to pixels based on screen density
     */
    public static int dpToPx(Context context, float dp) {
    	// E.g. 10 dp at density 1.5 is 15 px; the cast truncates any fraction.
    	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());    	
    }
}
