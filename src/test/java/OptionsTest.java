import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    private static boolean popup(Midlet app) {
        return ((Boolean) app.get("inSubMenu")).booleanValue();
    }

    @Test
    public void thePopupClosesAsksBeforeExitAndOpensTheVendorSite() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.press(Midlet.BACK);
        assertTrue(popup(app));
        app.press(Midlet.SELECT);
        assertFalse("the first entry closes it", popup(app));
        app.show(app.hide());
        assertTrue("showNotify brings the popup up", popup(app));
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals("the exit question", 8, app.getInt("screen"));
        app.press(Midlet.SELECT);
        assertEquals("NO", 2, app.getInt("screen"));
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals(8, app.getInt("screen"));
        app.press(Midlet.BACK);
        assertEquals(2, app.getInt("screen"));
        assertTrue(popup(app));
        // The popup's selection is left on the exit question's NO: its second entry, the vendor's site.
        app.press(Midlet.SELECT);
        assertEquals("http://www.vendor.example", app.awaitRequest());
    }
}
