/*
 * Loads the text font straight from the sprite resource and checks SpriteBank's wrapping,
 * measuring and drawing. Wrapped lines fit their width and break only at spaces, and a word wider
 * than the line breaks at the character that overflows. A palette code inside a centred string
 * neither shifts the glyphs nor recolours what comes before it or a later string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteBankTest {
    /** The text font of /spr (chunk 1) with its char map (chunk 0). */
    private static SpriteBank font() throws IOException {
        // The file opens with a little-endian 16-bit chunk count and one little-endian 32-bit
        // offset per chunk, and reverseBytes undoes DataInputStream's big-endian reads.
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/spr"))) {
            int count = Short.reverseBytes(in.readShort());
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = Integer.reverseBytes(in.readInt());
            }
            byte[][] chunks = new byte[2][];
            for (int i = 0; i < 2; i++) {
                // Each chunk's length is the gap to the next offset, and chunks are read in order
                // straight after the table, so offsets[2] must exist.
                chunks[i] = new byte[offsets[i + 1] - offsets[i]];
                in.readFully(chunks[i]);
            }
            SpriteBank font = new SpriteBank();
            font.charMap = chunks[0];
            font.load(chunks[1], 0);
            return font;
        }
    }

    @Test
    public void wrappedLinesFitAndBreakAtSpaces() throws IOException {
        SpriteBank font = font();
        String text = "Steal the crown jewels of a space empire";
        String wrapped = font.wrapText(text, 70);
        // wrapText marks each break with '|'. Splitting on it gives the lines, and turning each
        // '|' back into a space must restore the text, which shows that breaks only replace
        // spaces.
        String[] lines = wrapped.split("\\|");
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, font.getStringWidth(line) <= 70);
        }
        assertEquals(text, wrapped.replace('|', ' '));
        assertEquals(lines.length, font.countLines(wrapped));
    }

    @Test
    public void aWordLongerThanTheLineBreaksBeforeTheCharacterThatOverflows() throws IOException {
        SpriteBank font = font();
        // Each capital of the font is 5 pixels wide, with 1 pixel after it.
        assertEquals(17, font.getStringWidth("ABC"));
        // Four capitals measure 4*6-1 = 23, within 24, and five measure 29, so the break falls
        // after D.
        assertEquals("ABCD|EFGH", font.wrapText("ABCDEFGH", 24));
    }

    /** Draws s at x and gives the 5 by 20 pixels from x = 83, where the first glyph lands. */
    private static int[] glyphAt(SpriteBank font, String s, int x, int align) {
        Image image = Image.createImage(176, 20);
        font.drawString(image.getGraphics(), s, x, 0, align);
        int[] pixels = new int[5 * 20];
        image.getRGB(pixels, 0, 5, 88 - 5, 0, 5, 20);
        return pixels;
    }

    @Test
    public void aPaletteSwitchInACentredStringColoursOnlyWhatFollowsIt() throws IOException {
        Midlet.start(); // the emulator's device makes the images
        SpriteBank font = font();
        font.setPalette(0);
        int[] plain = glyphAt(font, "A", 88 - 5, Graphics.TOP | Graphics.LEFT);
        // "A^1A" measures 11, so its first glyph starts at 88 - 5.
        assertArrayEquals(plain, glyphAt(font, "A^1A", 88, Graphics.TOP | Graphics.HCENTER));
        // Plain A drawn after the switch still matches, so the palette change does not outlive its
        // string.
        assertArrayEquals(plain, glyphAt(font, "A", 88 - 5, Graphics.TOP | Graphics.LEFT));
        // With ^1 before it, the same glyph differs, so the code does change the colour of what
        // follows.
        assertFalse(Arrays.equals(plain, glyphAt(font, "^1A", 88 - 5, Graphics.TOP | Graphics.LEFT)));
    }
}
