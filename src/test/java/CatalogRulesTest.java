/*
 * Starts from a JAD whose reference lists mark some games and one category 0. Those games drop out
 * of the category lists, and the category drops out of the home rows and out of left/right
 * stepping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatalogRulesTest {
    @Test
    public void unmarkedGamesAndCategoriesAreLeftOut() {
        Midlet app = Midlet.atCatalog(Midlet.jadWith("REF-GAME2: PUZL_1,RACE_1,GOLF_0,KART_1,",
                "REF-CATEGORY1: BS_1,WN_1,FUN_1,ARC_0,BRN_1,"));
        String[][] items = (String[][]) app.get("menuItems");
        assertArrayEquals(new String[] {"STAR THIEF", "BRAIN BOOST", "ROAD RACER", "NINJA NIGHT", "CHESS MASTER",
                "MORE GAMES..."}, items[0]);
        // A game marked 2 and the link entry are locked.
        assertArrayEquals(new int[] {0, 0, 0, 0, 1, 1, 0}, ((int[][]) app.get("gameLocked"))[0]);
        // MOVIE/TV lists no link entry.
        assertArrayEquals(new String[] {"FILM QUEST", "STAR THIEF"}, items[11]);
        // With one category marked 0 the home has 18 rows, one fewer than the 19 that StartTest
        // counts.
        assertEquals(18, app.getInt("mainMenuSize"));
        assertEquals("BRAIN GAMES", ((String[]) app.get("mainMenuTexts"))[10]);
        app.openRow(10);
        assertEquals(4, app.getInt("currentCategory"));
        // One step left of category 4 is the hidden 3, so LEFT lands on 2.
        app.press(Midlet.LEFT);
        assertEquals("the hidden category is skipped", 2, app.getInt("currentCategory"));
    }
}
