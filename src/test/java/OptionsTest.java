/*
 * Works the options popup that BACK opens on the catalog home. Its first entry closes it and
 * showNotify reopens it, while UP then SELECT reaches the exit question (screen 8). Both NO and
 * BACK there return home with the popup up, and the selection it keeps opens the vendor's site.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void thePopupClosesAsksBeforeExitAndOpensTheVendorSite() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.press(Midlet.BACK);
        assertTrue(app.getBoolean("inSubMenu"));
        app.press(Midlet.SELECT);
        assertFalse("the first entry closes it", app.getBoolean("inSubMenu"));
        app.show(app.hide());
        assertTrue("showNotify brings the popup up", app.getBoolean("inSubMenu"));
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals("the exit question", 8, app.getInt("screen"));
        // SELECT without moving picks NO, the question's starting choice.
        app.press(Midlet.SELECT);
        assertEquals("NO", 2, app.getInt("screen"));
        // The popup is still open after NO, so UP and SELECT reach the exit question again.
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals(8, app.getInt("screen"));
        // BACK from the question acts like NO but is checked to leave the popup open.
        app.press(Midlet.BACK);
        assertEquals(2, app.getInt("screen"));
        assertTrue(app.getBoolean("inSubMenu"));
        // The popup's selection is left on the exit question's NO: its second entry, the vendor's site.
        app.press(Midlet.SELECT);
        assertEquals("http://www.vendor.example", app.awaitRequest());
    }
}
