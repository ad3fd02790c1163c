/*
 * Opens game 1 of category 0 on screen 5, whose carousel holds three indices with the selection in
 * the middle. It checks that RIGHT and LEFT slides move both the selection and the indices,
 * wrapping at the ends, and that BACK returns to screen 2 with the category kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameDetailsTest {
    @Test
    public void theCarouselSlidesBetweenGamesAndBackReturns() {
        Midlet app = Midlet.atCatalog(Midlet.JAD);
        app.openRow(2);
        app.press(Midlet.DOWN);
        app.press(Midlet.FIRE);
        app.await("screen", 5);
        assertEquals(1, app.getInt("selectedItem"));
        for (Object picture : (Object[]) app.get("carouselFrames")) {
            assertNotNull(picture);
        }
        assertArrayEquals(new int[] {0, 1, 2}, (int[]) app.get("carouselIndices"));
        app.press(Midlet.RIGHT);
        // Waiting for the slide flag to clear lets the selection settle before it is read.
        app.await("slidingLeft", false);
        assertEquals(2, app.getInt("selectedItem"));
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) app.get("carouselIndices"));
        // LEFT steps back 2, 1, 0 and then wraps to 5, skipping the link entry at 6.
        for (int i = 0; i < 3; i++) {
            app.press(Midlet.LEFT);
            app.await("slidingRight", false);
        }
        assertEquals("the last game, before the link entry", 5, app.getInt("selectedItem"));
        // The right neighbour of 5 wraps to 0.
        assertArrayEquals(new int[] {4, 5, 0}, (int[]) app.get("carouselIndices"));
        app.press(Midlet.BACK);
        app.await("screen", 2);
        assertEquals(0, app.getInt("currentCategory"));
    }
}
