import javax.microedition.lcdui.Canvas;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless phone, once per test JVM, and
 * drives it with key presses as a user would.
 */
public class Phone {
    static DisplayAccess display;
    private static boolean started;

    /** Each test JVM starts with no stored records (they persist in the user's home, target/home). */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    static synchronized void start() throws Exception {
        if (display != null) {
            return;
        }
        if (!started) {
            started = true;
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--device", "hc/device.xml",
                "MainApp", "--propertiesjad", "target/game.jad"});
        for (int i = 0; i < 200 && display == null; i++) {
            DisplayAccess da = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (da != null && da.getCurrent() instanceof Canvas && GameCanvas.running) {
                display = da;
            } else {
                Thread.sleep(50);
            }
        }
        if (display == null) {
            throw new IllegalStateException("the MIDlet did not show its canvas");
        }
    }

    /** Ends the MIDlet as the phone does, unless it has ended itself, and starts it again. */
    static void restart() throws Exception {
        if (GameCanvas.instance != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        display = null;
        start();
    }

    /** Presses a device key, waits until the game has taken it, then releases it. */
    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        for (int i = 0; i < 50 && !Screen.keyPressed; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 200 && Screen.keyPressed; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(80);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    /** Waits up to five seconds for the menu or game state. */
    static boolean waitState(int state) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.currentState == state && (GameCanvas.stateFlags & 2) == 0) {
                Thread.sleep(150);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Passes the start-up screens, backs out of a menu or restarts out of a game, until the title
     * menu has loaded.
     */
    static void toTitle() throws Exception {
        start();
        if (GameCanvas.currentState >= 23) {
            restart();
        }
        for (int i = 0; i < 200 && !(GameCanvas.currentState == 4 && GameCore.animStep == 0); i++) {
            Thread.sleep(100);
            int state = GameCanvas.currentState;
            // Keys go only to a menu that is shown and not being left.
            if ((GameCanvas.stateFlags & 0x4a) != 0x40 || state == 4 || state < 3) {
                continue;
            }
            key(state == 3 ? -5 : state == 17 ? -7 : -6);
        }
        Thread.sleep(150);
    }

    /** Moves the menu selection to the item with this label and accepts it with fire. */
    static void choose(String label) throws InterruptedException {
        int item = 0;
        while (!entry(GameCore.itemCodes[item] & 0xFF).equals(label)) {
            item++;
        }
        while (GameCore.menuSlots[20] < item) {
            key(-2);
        }
        key(-5);
    }

    /** Entry i of the menu's text. */
    static String entry(int i) {
        return new String(GameCore.textChars, GameCore.textIndex[i] & 0xFFFF, GameCore.textIndex[i] >> 16);
    }

    /** What the phone's screen shows now, also written to target/<name>.png. */
    static BufferedImage screen(String name) throws Exception {
        Thread.sleep(300);
        J2SEMutableImage shown = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        BufferedImage image = (BufferedImage) shown.getImage();
        ImageIO.write(image, "png", new File("target/" + name + ".png"));
        return image;
    }
}
