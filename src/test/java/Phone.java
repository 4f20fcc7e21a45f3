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

    /** Presses and releases a device key, then gives the game loop time to take it. */
    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(80);
        display.keyReleased(code);
        Thread.sleep(150);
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

    /** What the phone's screen shows now, also written to target/<name>.png. */
    static BufferedImage screen(String name) throws Exception {
        Thread.sleep(300);
        J2SEMutableImage shown = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        BufferedImage image = (BufferedImage) shown.getImage();
        ImageIO.write(image, "png", new File("target/" + name + ".png"));
        return image;
    }
}
