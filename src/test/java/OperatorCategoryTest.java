/*
 * LEFT from the catalog home (13) reaches category 12, whose SELECT requests the shop URL with the
 * language and operator and no game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OperatorCategoryTest {
    @Test
    public void selectOpensTheOperatorShop() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.press(Midlet.LEFT);
        assertEquals(12, app.getInt("currentCategory"));
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/shop?lang=en&op=OP42", app.awaitRequest());
    }
}
