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

    static synchronized void start() throws Exception {
        if (display != null) {
            return;
        }
        Headless.main(new String[]{"--appclassloader", "system", "--device", "hc/device.xml",
                "MainApp", "--propertiesjad", "target/game.jad"});
        for (int i = 0; i < 200 && display == null; i++) {
            DisplayAccess da = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (da != null && da.getCurrent() instanceof Canvas) {
                display = da;
            } else {
                Thread.sleep(50);
            }
        }
        if (display == null) {
            throw new IllegalStateException("the MIDlet did not show its canvas");
        }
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
            if (GameCanvas.platformVersion == state && (GameCanvas.stateFlags & 2) == 0) {
                Thread.sleep(150);
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Passes the first-run screens, or backs out of a menu, until the title menu has loaded. */
    static void toTitle() throws Exception {
        start();
        for (int i = 0; i < 200 && !(GameCanvas.platformVersion == 4 && GameCore.animStep == 0); i++) {
            int state = GameCanvas.platformVersion;
            if (state == 3 || state == 17) {
                key(state == 3 ? -5 : -7);
            } else if (state != 4 && state > 2 && (GameCanvas.stateFlags & 2) == 0) {
                key(-6);
            } else {
                Thread.sleep(50);
            }
        }
        Thread.sleep(150);
    }

    /** Moves the menu selection down to the item and accepts it with fire. */
    static void choose(int item) throws InterruptedException {
        while (GameCore.menuSlots[20] < item) {
            key(-2);
        }
        key(-5);
    }

    /** Entry i of the text Screen shows now. */
    static String entry(int i) {
        return new String(Screen.textChars, Screen.textIndex[i] & 0xFFFF, Screen.textIndex[i] >> 16);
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
