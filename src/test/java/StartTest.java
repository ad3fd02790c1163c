import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsWithItsCanvasCurrent() {
        Midlet app = Midlet.start();
        assertEquals("GloftCAT2", app.midlet.getClass().getName());
        assertEquals("CatalogCanvas", app.current().getClass().getName());
    }
}
