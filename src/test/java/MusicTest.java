import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class MusicTest {
    @Test
    public void yesTurnsTheMusicOnAndItResumesAfterAShortHide() {
        Midlet app = new Midlet(Midlet.JAD);
        app.await("screen", 10);
        app.await("menuSelection", 1);
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals(9, app.getInt("screen"));
        assertTrue(((Boolean) app.get("musicOn")).booleanValue());
        Displayable canvas = app.hide();
        assertTrue("hidden within the timeout", ((Boolean) app.get("pendingResume")).booleanValue());
        app.show(canvas);
        assertFalse("resumed", ((Boolean) app.get("pendingResume")).booleanValue());
        app.press(Midlet.FIRE);
        app.await("screen", 3);
    }
}
