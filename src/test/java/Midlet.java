import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;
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
    static final int SELECT = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final String JAD = "src/main/jad/GloftCAT2.jad";
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs that the MIDlet handed to platformRequest, in order. */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    final MIDlet midlet;

    Midlet(String jad) {
        Logger.addAppender(event -> {
            String message = event.getMessage();
            if (message != null && message.startsWith(REQUEST)) {
                requests.add(message.substring(REQUEST.length()));
            }
        });
        Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", jad, "GloftCAT2"});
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
    static Midlet atCatalog(String jad) {
        Midlet app = new Midlet(jad);
        app.await("screen", 10);
        app.press(SELECT);
        app.await("screen", 9);
        app.press(FIRE);
        app.await("screen", 2);
        app.await("mainMenuDirty", false);
        return app;
    }

    /** Moves the catalog home's cursor down to the row and selects it. */
    void openRow(int row) {
        press(DOWN, row);
        press(SELECT);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Holds the key across a frame (83 ms), then lets it go. */
    void press(int key) {
        display().keyPressed(key);
        pause(170);
        display().keyReleased(key);
        pause(170);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    private Field field(String name) throws Exception {
        Field field = midlet.getClass().getClassLoader().loadClass("CatalogCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of CatalogCanvas. */
    Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    /** Waits up to 30 s for a static field of CatalogCanvas to hold the value. */
    void await(String name, Object value) {
        long end = System.currentTimeMillis() + 30000;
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
            Thread.currentThread().interrupt();
        }
    }
}
