/*
 * Follows start-up from screen 0 through 1 to the sound question (10), with six loads done. NO
 * leaves the music off and goes to the splash (9), and FIRE passes through screen 3 to the catalog
 * home (2). There every one of the 19 rows has text and an icon, and no URL has been requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introLoadingSoundQuestionSplashThenTheCatalogHome() {
        Midlet app = Midlet.start();
        assertEquals("CatalogCanvas", app.current().getClass().getName());
        assertEquals(0, app.getInt("screen"));
        app.await("screen", 1);
        app.await("screen", 10);
        assertEquals(6, app.getInt("loadIndex"));
        // YES and NO, with NO highlighted
        app.await("menuSelection", 1);
        app.press(Midlet.SELECT);
        app.await("screen", 9);
        assertFalse("NO leaves the music off", app.getBoolean("musicOn"));
        assertNotNull(app.get("splashImage"));
        app.press(Midlet.FIRE);
        app.await("screen", 3);
        app.await("screen", 2);
        // Waiting for mainMenuDirty to turn false, as atCatalog also does, lets the rows be read
        // only after they are built.
        app.await("mainMenuDirty", false);
        assertEquals(13, app.getInt("currentCategory"));
        String[] rows = (String[]) app.get("mainMenuTexts");
        Object[] icons = (Object[]) app.get("mainMenuIcons");
        assertEquals("GAME OF THE WEEK", rows[0]);
        assertEquals("BEST SELLERS", rows[2]);
        assertEquals("BY CATEGORIES", rows[8]);
        assertEquals("MOVIE/TV", rows[18]);
        // Rows 0 to 18 are the 19 that the shipped JAD shows.
        for (int row = 0; row < 19; row++) {
            assertNotNull("row " + row, rows[row]);
            assertNotNull("icon " + row, icons[row]);
        }
        assertTrue(app.requests.isEmpty());
    }
}
