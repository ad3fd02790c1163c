import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the MIDlet GloftCAT2 in MicroEmulator's headless mode inside this JVM, from target/classes
 * and a JAD, presses its keys and reads its static fields through the MIDlet's class loader.
 */
final class Midlet {
    /**
     * Negative device key codes: the soft keys are -6 and -7, the arrows -1 to -4, and FIRE -5.
     * press passes them unchanged.
     */
    static final int SELECT = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final String JAD = "src/main/jad/GloftCAT2.jad";
    /**
     * The emulator logs this prefix when the MIDlet calls platformRequest; the URL is the rest of
     * the message.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs that the MIDlet handed to platformRequest, in order. */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    final MIDlet midlet;

    /** Options go to the emulator, before the MIDlet's class name. */
    Midlet(String jad, String... options) {
        // Registered before the emulator starts, so requests made during startup are caught. The
        // list is copy-on-write because emulator threads add to it while the test thread reads.
        Logger.addAppender(event -> {
            String message = event.getMessage();
            if (message != null && message.contains(REQUEST)) {
                // indexOf rather than startsWith, because the prefix may follow other text in the
                // message.
                requests.add(message.substring(message.indexOf(REQUEST) + REQUEST.length()));
            }
        });
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        // Caller options go first and the MIDlet class name last. LinkFileTest relies on its own
        // --appclasspath being searched ahead of target/classes.
        args.addAll(Arrays.asList("--appclasspath", "target/classes", "--propertiesjad", jad, "GloftCAT2"));
        Headless.main(args.toArray(new String[0]));
        // The loop below waits at most 5 s (100 × 50 ms), and the constructor returns even if
        // nothing is shown yet.
        midlet = MIDletBridge.getCurrentMIDlet();
        // Display.setCurrent takes effect on the emulator's event thread.
        for (int i = 0; i < 100 && current() == null; i++) {
            pause(50);
        }
    }

    static Midlet start() {
        return new Midlet(JAD);
    }

    /** Starts the MIDlet from the JAD and goes through the sound question and the splash to the catalog home. */
    static Midlet atCatalog(String jad, String... options) {
        Midlet app = new Midlet(jad, options);
        // Screen 10 is the sound question. SELECT takes its default, NO, which leaves the music
        // off.
        app.await("screen", 10);
        app.press(SELECT);
        // Screen 9 is the splash. Tests read the home's rows only after mainMenuDirty clears.
        app.await("screen", 9);
        app.press(FIRE);
        app.await("screen", 2);
        app.await("mainMenuDirty", false);
        return app;
    }

    /** Moves the catalog home's cursor down to the row and selects it. */
    void openRow(int row) {
        // Counts from the current cursor, so this means row n only when the cursor is on row 0, as
        // it is on arrival at the home.
        press(DOWN, row);
        press(SELECT);
    }

    /** A copy of the shipped JAD with some properties set, each given as "NAME: value". */
    static String jadWith(String... properties) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8");
            for (String property : properties) {
                // The name keeps its colon, so it never matches a longer name that only starts
                // with it.
                String name = property.substring(0, property.indexOf(':') + 1);
                // Replaces every whole line that starts with the name, and quoteReplacement keeps
                // $ and \ in the value literal. A property the JAD lacks is not added.
                text = text.replaceAll("(?m)^" + Pattern.quote(name) + ".*$", Matcher.quoteReplacement(property));
            }
            File jad = File.createTempFile("GloftCAT2", ".jad");
            // Each call writes a fresh file, which is removed when the JVM exits.
            jad.deleteOnExit();
            Files.write(jad.toPath(), text.getBytes("UTF-8"));
            return jad.getPath();
        } catch (IOException e) {
            // Turns the IOException into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Another screen takes the display (hideNotify), as an incoming call does. */
    Displayable hide() {
        Displayable canvas = current();
        // Any other displayable will do; making it current triggers the canvas's hideNotify.
        display().setCurrent(new Form("call"));
        // Gives the emulator's event thread time to run hideNotify.
        pause(500);
        return canvas;
    }

    /** The canvas comes back (showNotify). */
    void show(Displayable canvas) {
        display().setCurrent(canvas);
        pause(500);
    }

    /** Waits up to 10 s for the MIDlet to hand a URL to platformRequest. */
    String awaitRequest() {
        // Waits up to 10 s (200 × 50 ms). Only the first request is returned, and later ones stay
        // in requests.
        for (int i = 0; i < 200 && requests.isEmpty(); i++) {
            pause(50);
        }
        if (requests.isEmpty()) {
            throw new AssertionError("no platformRequest");
        }
        return requests.get(0);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Holds the key until a frame has read it, then lets it go and lets a frame pass. */
    void press(int key) {
        DisplayAccess display = display();
        // Waiting two frames makes sure one whole frame saw the key down, wherever in a frame the
        // press came.
        display.keyPressed(key);
        awaitFrames(2);
        display.keyReleased(key);
        awaitFrames(2);
    }

    /** Waits up to 2 s for the game loop to finish that many more frames. */
    private void awaitFrames(int frames) {
        // If the counter stalls for 2 s (40 × 50 ms), this returns without failing.
        int end = getInt("frameCounter") + frames;
        for (int i = 0; i < 40 && getInt("frameCounter") < end; i++) {
            pause(50);
        }
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    private Field field(String name) throws Exception {
        // The emulator's class loader gives the class that actually runs. A same-named class from
        // another loader would have its own statics.
        Field field = midlet.getClass().getClassLoader().loadClass("CatalogCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of CatalogCanvas. */
    Object get(String name) {
        try {
            // null as the target, so only static fields can be read.
            return field(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        // Throws ClassCastException when the field is not an int.
        return ((Integer) get(name)).intValue();
    }

    boolean getBoolean(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Waits up to 30 s for a static field of CatalogCanvas to hold the value. */
    void await(String name, Object value) {
        long end = System.currentTimeMillis() + 30000;
        // Compares the boxed values, so an int field needs an Integer value: await("screen", 5L)
        // would never match.
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + get(name) + ", not " + value);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the flag; with it set, every later sleep throws at once, so all later
            // pauses return at once.
            Thread.currentThread().interrupt();
        }
    }
}
