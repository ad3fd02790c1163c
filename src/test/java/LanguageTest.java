/*
 * Sets a language, leaves through the options popup and exit question with the file-backed record
 * store, then checks that a fresh MIDlet on the same home reads the language back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theLanguageSavedOnExitIsReadAtTheNextStart() throws Exception {
        // The emulator's file record stores, as in its window, under a fresh home.
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        Midlet app = Midlet.atCatalog(Midlet.JAD, "--rms", "file");
        // The field is set directly, so no language menu is involved.
        app.set("language", Integer.valueOf(2));
        app.press(Midlet.BACK);
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        app.press(Midlet.UP);
        app.press(Midlet.SELECT);
        app.await("screen", 66);
        // The pause after screen 66 gives the saved record time to reach the file before the
        // second start reads it.
        Midlet.pause(1000);
        Midlet next = new Midlet(Midlet.JAD, "--rms", "file");
        next.await("screen", 1);
        assertEquals(2, next.getInt("language"));
    }
}
