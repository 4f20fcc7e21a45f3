/*
 * Drives the title menu through Phone and checks the game's static state after each key: the sound
 * and style settings and their stored record, the About and Help screens, and hidden start options
 * that the next new game uses. The @Before method brings every test back to the title first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title menu's jobs, each from the title as a user reaches it. */
public class MenuTest {
    @Before
    public void title() throws Exception {
        Phone.toTitle();
    }

    @Test
    public void optionsTurnSoundOffAndCycleTheStyleBothWays() throws Exception {
        Phone.choose("Options");
        assertTrue(Phone.waitState(6));
        boolean sound = Util.isSoundEnabled();
        // Before the toggle, a track exists exactly when sound is on, so the later check can
        // expect the opposite.
        assertEquals("a track plays only with sound on", sound, Util.music != null);
        Phone.key(-4);
        assertEquals(!sound, Util.isSoundEnabled());
        // Polls for up to 60 rounds of 50 ms, about three seconds, until Util.music's presence no
        // longer matches the old setting.
        for (int i = 0; i < 60 && (Util.music != null) == sound; i++) {
            Thread.sleep(50);
        }
        assertEquals("the state's track starts or stops", !sound, Util.music != null);
        assertTrue(Phone.entry(3), Phone.entry(3).startsWith(sound ? "Sound Off" : "Sound On"));
        Phone.key(-2);
        Phone.key(-4);
        assertEquals(6, GameCore.styleEntry);
        assertTrue(Phone.entry(4), Phone.entry(4).startsWith("Style Ocean"));
        Phone.key(-3);
        Phone.key(-3);
        assertEquals(9, GameCore.styleEntry);
        Phone.key(-6);
        assertTrue(Phone.waitState(4));
        // Reads the stored record into a buffer the size of saveBuffer. Byte 4 must hold the style
        // entry, and the value-4 bit of byte 3 the sound flag, the same bit Util.isSoundEnabled
        // reads from saveFlags.
        byte[] stored = new byte[GameCore.saveBuffer.length];
        Util.loadRecord(stored);
        assertEquals(9, stored[4]);
        assertEquals(!sound, (stored[3] & 4) != 0);
    }

    @Test
    public void aboutFillsTheDescriptorAndClosesAfterItsLastPage() throws Exception {
        Phone.choose("Extras");
        assertTrue(Phone.waitState(5));
        Phone.choose("About");
        assertTrue(Phone.waitState(8));
        String about = Phone.entry(0);
        assertTrue(about, about.indexOf("Game") >= 0 && about.indexOf("1.0.0") >= 0 && about.indexOf("Game developers") >= 0);
        Phone.screen("about");
        // waitState gives up after about five seconds, so two calls allow about ten for the pages
        // to close by themselves.
        assertTrue("back to extras by itself", Phone.waitState(5) || Phone.waitState(5));
    }

    @Test
    public void helpScrollsALineAtATime() throws Exception {
        Phone.choose("Extras");
        assertTrue(Phone.waitState(5));
        Phone.choose("Help");
        assertTrue(Phone.waitState(9));
        Phone.key(-2);
        assertEquals(1, GameCore.menuSlots[16]);
        Phone.key(-1);
        assertEquals(0, GameCore.menuSlots[16]);
        Phone.key(-6);
        assertTrue(Phone.waitState(5));
    }

    @Test
    public void theHiddenKeySequenceOpensStartOptionsWhichAreKeptForTheNextNewGame() throws Exception {
        for (int k : new int[]{-3, -4, -3, -4}) {
            Phone.key(k);
        }
        assertTrue(Phone.waitState(16));
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-6);
        assertTrue(Phone.waitState(4));
        Phone.choose(Phone.entry(GameCore.itemCodes[0] & 0xFF));
        assertTrue(Phone.waitState(23));
        assertEquals("start level 12 is code 161, in hub 229", 229, GameCore.readLevelByte(28));
    }
}
