/*
 * Opens home row 2 into category 0 and checks its game names and that each game has an icon. It
 * then steps between categories with RIGHT and LEFT and returns home with BACK.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CategoryTest {
    @Test
    public void gamesAreListedWithIconsAndLeftRightBackMove() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.openRow(2);
        assertEquals(0, app.getInt("currentCategory"));
        assertArrayEquals(new String[] {"STAR THIEF", "BRAIN BOOST", "ROAD RACER", "GREEN GOLF", "NINJA NIGHT",
                "CHESS MASTER", "MORE GAMES..."}, ((String[][]) app.get("menuItems"))[0]);
        for (Object icon : ((Object[][]) app.get("gameIcons"))[0]) {
            assertNotNull(icon);
        }
        app.press(Midlet.RIGHT);
        assertEquals(1, app.getInt("currentCategory"));
        app.press(Midlet.LEFT);
        // The first LEFT goes from category 1 to 0, and the second leaves the first category for
        // the home.
        app.press(Midlet.LEFT);
        assertEquals("left of the first category is the catalog home", 13, app.getInt("currentCategory"));
        app.press(Midlet.RIGHT);
        app.press(Midlet.BACK);
        assertEquals(13, app.getInt("currentCategory"));
    }
}
