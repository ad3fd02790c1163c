/*
 * Answers YES to the sound question and checks that the music turns on. It then hides and reshows
 * the canvas quickly, checking that a resume is pending while hidden and cleared on return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class MusicTest {
    @Test
    public void yesTurnsTheMusicOnAndItResumesAfterAShortHide() {
        Midlet app = Midlet.start();
        app.await("screen", 10);
        app.await("menuSelection", 1);
        // NO starts highlighted (selection 1), so UP moves to YES.
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        assertEquals(9, app.getInt("screen"));
        assertTrue(app.getBoolean("musicOn"));
        Displayable canvas = app.hide();
        assertTrue("hidden within the timeout", app.getBoolean("pendingResume"));
        app.show(canvas);
        assertFalse("resumed", app.getBoolean("pendingResume"));
        app.press(Midlet.FIRE);
        app.await("screen", 3);
    }
}
