/*
 * With USE-LINKS set to 1 in the JAD, a game's details and a category's link entry request URLs
 * under /links/ rather than the shop URLs the other tests see. The last test puts a copy of
 * list.txt with an extra empty first line ahead of the shipped one and expects the same category
 * link.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LinkFileTest {
    /**
     * Every test here shares this JAD, written to a temporary file once when the class loads.
     */
    private static final String JAD = Midlet.jadWith("USE-LINKS: 1");

    @Test
    public void aGameLinkComesFromTheListFile() {
        Midlet app = Midlet.atCatalog(JAD);
        app.openRow(5);
        app.press(Midlet.DOWN);
        app.press(Midlet.FIRE);
        app.await("screen", 5);
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/links/game/driv", app.awaitRequest());
    }

    /** Opens the fifth home row's category and selects its link entry; gives the URL requested. */
    private static String categoryLink(String... options) {
        Midlet app = Midlet.atCatalog(JAD, options);
        app.openRow(5);
        // UP from the first entry wraps to the last one, the link entry.
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        return app.awaitRequest();
    }

    @Test
    public void aCategoryLinkComesFromTheListFile() {
        assertEquals("http://localhost:8080/links/category/wn", categoryLink());
    }

    @Test
    public void aLineWithoutAURLLeavesTheLinksAfterIt() throws IOException {
        // A list file that starts with an empty line, found ahead of target/classes.
        File dir = Files.createTempDirectory("GloftCAT2").toFile();
        byte[] list = Files.readAllBytes(Paths.get("src/main/resources/list.txt"));
        // The extra --appclasspath goes before the one Midlet adds, which puts this directory's
        // list.txt first.
        Files.write(new File(dir, "list.txt").toPath(), ("\r\n" + new String(list, "UTF-8")).getBytes("UTF-8"));
        assertEquals("http://localhost:8080/links/category/wn", categoryLink("--appclasspath", dir.getPath()));
    }
}
