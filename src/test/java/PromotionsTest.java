import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromotionsTest {
    @Test
    public void gameOfTheWeekOpensItsCategoryLink() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        // The home's cursor starts on row 0, GAME OF THE WEEK.
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/shop?lang=en&ctg=GOTW&op=OP42", app.awaitRequest());
    }

    @Test
    public void featuredRowsFollowTheGameMarks() {
        Midlet app = Midlet.atCatalog(Midlet.jadWith("REF-GAME1: STTH_1,BRBO_2,DIEH_0,DRIV_1,",
                "REF-CATEGORY3: TDD_1,MOV_1,OPER_1,HOME_1,GOTW_0,SPOF_1,"));
        String[] rows = (String[]) app.get("mainMenuTexts");
        // BRBO is locked: the second row under best sellers falls back to a game of the category.
        assertEquals("BRAIN BOOST", rows[4]);
        // A fallback row's image path is the literal string "NULL", not a null reference.
        assertEquals("NULL", ((String[]) app.get("mainMenuImagePaths"))[4]);
        // DIEH is not shown: DRIV takes the first row under new games, and the second falls back.
        assertEquals("DRIVER L.A.", rows[6]);
        assertEquals("KART KINGS", rows[7]);
        app.press(Midlet.SELECT);
        app.openRow(4);
        // Gives either select time to make a request before the empty check.
        Midlet.pause(500);
        assertTrue("GOTW is not marked 1, BRBO is locked", app.requests.isEmpty());
        app.openRow(3);
        assertEquals("http://localhost:8080/shop?lang=en&game=STTH&op=OP42", app.awaitRequest());
    }
}
