/*
 * Drives the running MIDlet through Phone to check what survives Phone.restart: a game quit from
 * the pause menu, the choice between keeping and erasing it, and the sound and style settings.
 * Each test reaches the title, changes state by menu choices, key codes or direct field writes,
 * then compares values read from GameCore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stored game and settings across restarts of the MIDlet. */
public class SaveTest {
    /** Starts a new game, then quits to the title through the pause menu. */
    private static void playAndQuit() throws Exception {
        Phone.toTitle();
        Phone.choose(Phone.entry(GameCore.itemCodes[0] & 0xFF));
        assertTrue(Phone.waitState(23));
        // Polls up to 100 times at 50 ms for phase 22 or 23 before any key is sent.
        for (int i = 0; i < 100 && GameCore.phase != 22 && GameCore.phase != 23; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 10 && GameCore.phase == 22; i++) {
            Phone.key(-6);
            Thread.sleep(300);
        }
        for (int i = 0; i < 10 && GameCanvas.currentState != 24; i++) {
            // Key -7 is sent only while the bit of value 2 in stateFlags is clear; the loop
            // retries every 300 ms, at most 10 times.
            if ((GameCanvas.stateFlags & 2) == 0) {
                Phone.key(-7);
            }
            Thread.sleep(300);
        }
        assertTrue(Phone.waitState(24));
        Phone.choose("Quit to title");
        assertTrue(Phone.waitState(28));
        Phone.key(-5);
        assertTrue(Phone.waitState(4));
    }

    @Test
    public void aGameLeftAndStartedAgainContinuesAtItsLevel() throws Exception {
        playAndQuit();
        // The level byte is read before the restart so that the continued game can be compared
        // with it.
        int level = GameCore.readLevelByte(28);
        Phone.restart();
        Phone.toTitle();
        assertEquals("Continue", Phone.entry(GameCore.itemCodes[0] & 0xFF));
        Phone.choose("Continue");
        assertTrue(Phone.waitState(23));
        assertEquals(level, GameCore.readLevelByte(28));
    }

    @Test
    public void eraseKeepsTheGameOnNoAndStartsANewOneOnYes() throws Exception {
        playAndQuit();
        Phone.choose("New game");
        assertTrue(Phone.waitState(10));
        Phone.choose("No");
        assertTrue(Phone.waitState(4));
        // Bit 0 of this save field must still be set after answering No.
        assertTrue((GameCore.readSaveField(0, 0, 8) & 1) != 0);
        Phone.choose("New game");
        assertTrue(Phone.waitState(10));
        Phone.choose("Yes");
        assertTrue(Phone.waitState(23));
        assertEquals(216, GameCore.readLevelByte(28));
    }

    @Test
    public void soundOffAndTheStyleSurviveARestart() throws Exception {
        Phone.toTitle();
        Util.setSoundEnabled(false);
        GameCore.styleEntry = 8;
        GameCore.storeSave();
        Phone.restart();
        assertFalse(Util.isSoundEnabled());
        assertEquals(8, GameCore.styleEntry);
    }
}
