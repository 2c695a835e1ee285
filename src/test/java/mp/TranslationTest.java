/*
 * Checks that Localizer switches to a downloaded translation. One test copies the server's data
 * tree into a temporary folder, adds a translation attribute to the service XML and starts a
 * BillingServer on it. Launching a purchase then makes Localizer fetch and apply the zip. Another
 * test downloads a version directly and reopens it from storage without fetching again. setUp and
 * tearDown reset the static version and resource path around each test.
 */
package mp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import mobilepay.lib.Localizer;
import mp.stub.BillingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloaded translations: named by the service XML, fetched from the server, stored and reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BillingServer server;
    private Application app;
    private String resourcePath;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Saved so tearDown can put back the path that storedResourcePathIsRead changes.
        resourcePath = Localizer.getResourcePath();
        useBuiltInTexts();
    }

    @After
    public void tearDown() {
        // Null in the test that starts no server.
        if (server != null) {
            Screens.stopServer(server);
        }
        useBuiltInTexts();
        Localizer.setResourcePath(resourcePath);
    }

    @Test
    public void translationNamedByTheServiceIsDownloadedAndItsTextsWin() throws Exception {
        File data = folder.newFolder("data");
        // Relative to the working directory; copying keeps the source tree unchanged when the
        // service XML is rewritten below.
        Path source = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Mirrors each file's place under source inside the temporary data folder.
                Path target = data.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path service = data.toPath().resolve("services/sms-sample.xml");
        // Adds translation="131206" to the sms-sample service element, so the served service XML
        // names that translation.
        Files.write(service, new String(Files.readAllBytes(service), StandardCharsets.UTF_8)
                .replace("<service id=\"sms-sample\"", "<service id=\"sms-sample\" translation=\"131206\"")
                .getBytes(StandardCharsets.UTF_8));
        server = BillingServer.start(data, 0);
        System.setProperty("mp.server.url", server.baseUrl());
        // Built-in text before the launch, so a later "Okay!" can only come from the download.
        assertEquals("OK", Localizer.getString(app, "ok"));

        Screens.launch("sms-sample", "sms-secret", "coins10", 0);
        // The download happens off the test thread, so polling waits until the new text is in
        // effect.
        Screens.await(() -> "Okay!".equals(Localizer.getString(app, "ok")));
        // The zip is fetched exactly once.
        assertEquals(1, server.received("/translations/131206.zip").size());
        assertEquals("Not now", Localizer.getString(app, "cancel"));
        assertEquals("Enter your card details", Localizer.getString(app, "cc_card_title"));
    }

    @Test
    public void storedVersionIsReopenedAtTheNextStart() throws Exception {
        server = Screens.startServer();
        // Downloads version 131206 directly, with no activity involved.
        Localizer.updateTranslations(app, 131206);
        Screens.await(() -> "Okay!".equals(Localizer.getString(app, "ok")));
        useBuiltInTexts();
        assertEquals("OK", Localizer.getString(app, "ok"));

        // After switching back to built-in texts, loading restores "Okay!" with no second
        // download, as the count of one shows.
        Localizer.loadTranslations(app);
        assertEquals("Okay!", Localizer.getString(app, "ok"));
        assertEquals(1, server.received("/translations/131206.zip").size());
    }

    @Test
    public void storedResourcePathIsRead() {
        app.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit()
                .putString("resouce_path", "/app_res").commit();
        // The stored "/app_res" comes back with a trailing slash added.
        Localizer.loadResourcePath(app);
        assertEquals("/app_res/", Localizer.getResourcePath());
    }

    /** Switches Localizer back to its built-in texts: its translation state is static. */
    private void useBuiltInTexts() {
        // Cleared before the call and set after it, so the static version ends at 131205 whatever
        // updateTranslations does to it.
        Localizer.translationVersion = 0;
        Localizer.updateTranslations(app, 131205);
        Localizer.translationVersion = 131205;
    }
}
