import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyLinkTest {
    @Test
    public void aLockedGameOpensNothingAnUnlockedOneOpensItsBuyLink() {
        // Checks that SELECT on a game's details does nothing for a game marked 2 in the JAD, but
        // sends the buy URL, with game code and operator, once a slide left reaches an unlocked
        // game.
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.openRow(2);
        app.press(Midlet.DOWN, 5);
        app.press(Midlet.FIRE);
        app.await("screen", 5);
        assertEquals("CHESS MASTER, marked 2", 5, app.getInt("selectedItem"));
        app.press(Midlet.SELECT);
        // The half-second wait gives a request time to show up before asserting that none did.
        Midlet.pause(500);
        assertTrue(app.requests.isEmpty());
        assertEquals(5, app.getInt("screen"));
        app.press(Midlet.LEFT);
        app.await("slidingRight", false);
        app.press(Midlet.SELECT);
        assertEquals("http://localhost:8080/shop?lang=en&game=NINJ&op=OP42", app.awaitRequest());
    }
}
