/*
 * Moves the catalog home's cursor and checks that the list scrolls, that SELECT opens a row's
 * category, that BACK returns home (13) and that the cursor wraps both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogHomeTest {
    @Test
    public void rowsScrollAndOpenTheirCategories() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.press(Midlet.DOWN, 9);
        assertEquals(9, app.getInt("menuCursor"));
        assertTrue("the list scrolled", app.getInt("listOffset") > 0);
        app.press(Midlet.SELECT);
        assertEquals("INSTANT FUN", ((String[]) app.get("categoryLabels"))[app.getInt("currentCategory")]);
        app.press(Midlet.BACK);
        assertEquals(13, app.getInt("currentCategory"));
        // BACK left the cursor on row 0, so one UP wraps to the last row.
        app.press(Midlet.UP);
        assertEquals("the cursor wraps to the last row", 18, app.getInt("menuCursor"));
        // DOWN wraps 18 back to 0, so openRow(2) then opens row 2.
        app.press(Midlet.DOWN);
        app.openRow(2);
        assertEquals(0, app.getInt("currentCategory"));
        app.press(Midlet.BACK);
        app.openRow(5);
        assertEquals(1, app.getInt("currentCategory"));
    }
}
