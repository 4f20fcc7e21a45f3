import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet, as the phone does when it hides the game, arms the black overlay; the first key only resumes. */
public class HideTest {
    private static void hideAndShow() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertTrue((GameCanvas.stateFlags & 0x200000) != 0);
        assertEquals("black overlay", 0xff000000, Phone.screen("overlay").getRGB(10, 100));
    }

    @Test
    public void inAMenuTheResumingKeyDoesNotReachTheMenu() throws Exception {
        Phone.toTitle();
        hideAndShow();
        Phone.key(-5);
        Thread.sleep(300);
        assertEquals(0, GameCanvas.stateFlags & 0x200000);
        assertEquals(4, GameCanvas.currentState);
    }

    @Test
    public void inALevelTheResumingKeyOpensThePauseMenu() throws Exception {
        Phone.toTitle();
        Phone.choose(Phone.entry(GameCore.itemCodes[0] & 0xFF));
        assertTrue(Phone.waitState(23));
        for (int i = 0; i < 100 && (GameCore.roundFlags & 0x80) == 0; i++) {
            Thread.sleep(50);
        }
        // The entry phase and its greeting dialog end first: a dialog keeps the pause menu shut.
        for (int i = 0; i < 15 && (GameCore.phase == 22 || (GameCore.roundFlags & 0x80) != 0); i++) {
            Phone.key(-6);
            Thread.sleep(300);
        }
        hideAndShow();
        Phone.key(-5);
        assertTrue(Phone.waitState(24));
    }
}
