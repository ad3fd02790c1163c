/*
 * Opens home row 16, which lands in category 9. There DOWN then SELECT returns to the home (13)
 * with no request, while SELECT straight after opening the row requests the adult page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdultCategoryTest {
    @Test
    public void exitReturnsHomeAndEnterOpensTheAdultPage() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.openRow(16);
        assertEquals(9, app.getInt("currentCategory"));
        app.press(Midlet.DOWN);
        app.press(Midlet.SELECT);
        assertEquals(13, app.getInt("currentCategory"));
        assertTrue(app.requests.isEmpty());
        app.openRow(16);
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/adult", app.awaitRequest());
    }
}
