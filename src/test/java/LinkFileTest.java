import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LinkFileTest {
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

    @Test
    public void aCategoryLinkComesFromTheListFile() {
        Midlet app = Midlet.atCatalog(JAD);
        app.openRow(5);
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/links/category/wn", app.awaitRequest());
    }

    @Test
    public void aLineWithoutAURLLeavesTheLinksAfterIt() throws IOException {
        // A list file that starts with an empty line, found ahead of target/classes.
        File dir = Files.createTempDirectory("GloftCAT2").toFile();
        byte[] list = Files.readAllBytes(Paths.get("src/main/resources/list.txt"));
        Files.write(new File(dir, "list.txt").toPath(), ("\r\n" + new String(list, "UTF-8")).getBytes("UTF-8"));
        Midlet app = Midlet.atCatalog(JAD, "--appclasspath", dir.getPath());
        app.openRow(5);
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/links/category/wn", app.awaitRequest());
    }
}
