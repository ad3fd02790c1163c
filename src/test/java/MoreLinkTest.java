/*
 * The last entry of a category's list opens a link. In best sellers (row 2) it requests a spec_cat
 * URL, and in row 9's category a ctg URL, both carrying the language and the operator.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreLinkTest {
    @Test
    public void theLastEntryOfBestSellersOpensItsSpecialCategoryLink() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.openRow(2);
        app.press(Midlet.UP);
        assertEquals("the cursor wraps to the link entry", 6, app.getInt("menuCursor"));
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/shop?lang=en&spec_cat=BS&op=OP42", app.awaitRequest());
    }

    @Test
    public void theLastEntryOfOtherCategoriesOpensTheirCategoryLink() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        // Row 9 opens the category labelled INSTANT FUN, as CatalogHomeTest checks.
        app.openRow(9);
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/shop?lang=en&ctg=FUN&op=OP42", app.awaitRequest());
    }
}
