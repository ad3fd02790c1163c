import static org.junit.Assert.assertEquals;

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
}
