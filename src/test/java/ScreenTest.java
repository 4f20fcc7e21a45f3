/*
 * Builds a windowless emulated device once, then calls Screen, Util and GameCore directly on
 * loaded text, maps and images without running a MIDlet. The tests cover text parameters and line
 * counting, terrain and collision lookup, resource handles, dialog states, fading, byte and bit
 * packing, and the effect queue. Helpers turn pixel coordinates into the fixed-point form the map
 * calls take and unpack text entries.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.*;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

/**
 * The engine rules of Screen and Util, and GameCore's effect queue, on the data of
 * src/main/resources/res, with lcdui but no MIDlet.
 */
public class ScreenTest {
    @BeforeClass
    public static void device() throws Exception {
        // The context hands out a no-UI display plus J2SE input, font and display parts, so lcdui
        // Image, Graphics and Font work without a window; resources load from the test class path.
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent(); final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this); final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; } public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; } public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return ScreenTest.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; } };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, ScreenTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // An empty MIDlet is made current so lcdui code that looks one up through MIDletBridge
        // finds it.
        MIDletBridge.setCurrentMIDlet(new MIDlet() { protected void startApp() { } protected void pauseApp() { } protected void destroyApp(boolean u) { } });
        Screen.screenW = 352;
        Screen.screenH = 416;
        Screen.setPanel(352, 416, false);
        Screen.init();
        Screen.setup(2);
        Screen.initAreas(null, 352, 416, 36, 36, 2);
    }

    /** Terrain (or with raw the tile) and collision of the main layer at map pixel x, y. */
    private static int tile(int x, int y, boolean raw) {
        // Map positions carry 8 fraction bits, so pixel 40 becomes 40 << 8 = 10240.
        return Screen.tileAt(0, x << 8, y << 8, raw);
    }

    private static int solid(int x, int y) {
        return Screen.solidAt(0, x << 8, y << 8);
    }

    private static String entry(int i) {
        // Each textIndex entry packs the start offset in its low 16 bits and the length in its
        // high 16 bits.
        return new String(Screen.textChars, Screen.textIndex[i] & 0xffff, Screen.textIndex[i] >>> 16);
    }

    private static int lines(int id, int flags) {
        // With a null Graphics nothing is drawn and only the line count comes back; the tests pass
        // a pixel width in the low bits of flags or an entry count in its top byte.
        return Screen.drawText(null, id, 0, 0, 0, flags, 0, 0);
    }

    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += Font.getDefaultFont().charWidth(s.charAt(i));
        }
        return w;
    }

    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as plain 0xRRGGBB.
        return p[0] & 0xffffff;
    }

    @Test
    public void setParamFillsOneTildeRunPerCallInPlace() {
        // Each setParam call fills the next tilde run in place with space padding, so the arrays
        // stay the same objects; the 19-letter value is cut to its first 16 letters.
        Screen.loadText(243);
        assertEquals("a trailing newline adds no entry", 5, Screen.textIndex.length);
        char[] chars = Screen.textChars;
        int[] index = Screen.textIndex.clone();
        Screen.setParam(0, 0, 0, "Game".toCharArray(), 0, 4);
        Screen.setParam(0, 0, 100, null, 0, 0);
        Screen.setParam(0, 0, 0, "ABCDEFGHIJKLMNOPQRS".toCharArray(), 0, 19);
        assertSame(chars, Screen.textChars);
        assertArrayEquals(index, Screen.textIndex);
        assertEquals("Game       100    ABCDEFGHIJKLMNOP", entry(0));
        assertEquals("A small adventure for phones.", entry(2));
        Screen.loadText(241);
        // With 123 the two-tilde run stays as it was; text copied from entry 2 then fills it with
        // "On".
        Screen.setParam(3, 0, 123, null, 0, 0);
        assertEquals("a long value stops at the end of its run", "Level 1-~~", entry(3));
        Screen.setParam(3, 0, 0, Screen.textChars, Screen.textIndex[2] & 0xffff, Screen.textIndex[2] >>> 16);
        assertEquals("Level 1-On", entry(3));
    }

    @Test
    public void aLineTakesEveryWordThatFits() {
        Screen.loadText(243);
        // The width is exactly that of "A small adventure", so those words fill line one and "for
        // phones." wraps to a second.
        assertEquals("A small adventure / for phones.", 2, lines(2, width("A small adventure")));
    }

    @Test
    public void entryCountDrawsOneByDefaultAndTheRestFor0xFF() {
        Screen.loadText(247);
        assertEquals(1, lines(1, 0));
        // The top byte of flags counts entries: 0 draws one, 3 draws three, 0x20 and 0xFF both
        // stop at the 7 lines left from entry 1, and from entry 7 one remains.
        assertEquals(3, lines(1, 0x03000000));
        assertEquals(7, lines(1, 0x20000000));
        assertEquals(7, lines(1, 0xFF000000));
        assertEquals(1, lines(7, 0xFF000000));
    }

    @Test
    public void aDollarEntryEndsThePage() {
        Screen.loadText(245);
        // A dollar entry ends the page: from entry 0 one line counts, from entry 2 two.
        assertEquals(1, lines(0, 0xFF000000));
        assertEquals(2, lines(2, 0xFF000000));
    }

    @Test
    public void lineLimitDrawsOnlyThatManyLinesButCountsAll() {
        Screen.loadText(247);
        Image img = Image.createImage(352, 200);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 352, 200);
        int lh = Screen.lineHeight(0);
        // In 0xFF020000 the top byte asks for every entry and the next byte limits drawing to 2
        // lines, while the result still counts all 7.
        assertEquals("all lines are counted", 7, Screen.drawText(g, 1, 0, 0, 0, 0xFF020000, -1, 0));
        int[] ink = new int[4];
        // Lit pixels are counted per band one line high on the black background, so bands 2 and 3
        // must stay empty.
        for (int y = 0; y < 4 * lh; y++) {
            for (int x = 0; x < 352; x++) {
                ink[y / lh] += rgb(img, x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("lines 0 and 1 drawn (start -1 is 0)", ink[0] > 0 && ink[1] > 0);
        assertEquals(0, ink[2] + ink[3]);
    }

    @Test
    public void tileAtGivesTerrainRawTilesAndWallOutside() {
        Screen.loadMap(216, 0, 0, false);
        // Terrain is 5 at (40, 40); at (330, 40) the raw tile 2 has terrain 0, as does x 360
        // outside the map, while a raw lookup outside gives -1.
        assertEquals(5, tile(40, 40, false));
        assertEquals(0, tile(330, 40, false));
        assertEquals(2, tile(330, 40, true));
        assertEquals("outside is a wall", 0, tile(360, 40, false));
        assertEquals(-1, tile(40, 432, true));
        // Cell 9, 1 is the one under pixel (330, 40); tile 7 lies past the terrain table and reads
        // as 5.
        Util.setTile(Screen.layers[0], 9, 1, 7, 0, false);
        assertEquals("a tile past the terrain table is floor", 5, tile(330, 40, false));
    }

    @Test
    public void collisionStartsFromWallsAndSetCollisionStampsAndClears() {
        Screen.loadMap(216, 0, 0, false);
        Util.setTile(Screen.layers[0], 2, 5, 2, 0, false);
        // prepareLayer rebuilds collision from the tiles, so the tile written at cell 2, 5 (pixel
        // 80, 190) counts only after it.
        Screen.prepareLayer(0);
        assertEquals(1, solid(330, 40));
        assertEquals("an edited tile counts", 1, solid(80, 190));
        assertEquals(0, solid(40, 40));
        assertEquals("outside is solid", 1, solid(-1, 40) & solid(40, 432));
        // The box from 40 to 50 on both axes marks just the cell holding (40, 40); clearing with 0
        // over the whole 360 × 432 map later keeps the walls that come from tiles.
        Screen.setCollision(0, 40 << 8, 40 << 8, 50 << 8, 50 << 8, (byte) 1);
        assertEquals(1, solid(40, 40));
        assertEquals("only the box's cell", 0, solid(80, 40) + solid(40, 80));
        Screen.setCollision(0, 0, 0, 359 << 8, 431 << 8, (byte) 0);
        assertEquals(0, solid(40, 40));
        assertEquals("clearing gives walls back", 1, solid(330, 40) & solid(80, 190));
    }

    @Test
    public void freeResourceIgnoresMinusOneAndAFreedHandleAndKeepsSharedImages() {
        // Both handles refer to one shared image of resource 46; freeing a twice and freeing -1
        // change nothing more, and b still draws.
        int a = Screen.acquire(46, -1, 3), b = Screen.acquire(46, -1, 3);
        Screen.freeResource(a, 3);
        Screen.freeResource(a, 3);
        Screen.freeResource(-1, 3);
        assertNull(Screen.resources[a]);
        assertNotNull(Screen.resources[b]);
        Image img = Image.createImage(200, 200);
        Screen.drawFrame(img.getGraphics(), 100, 100, 0, 0, -1, true, 0, (byte[]) Screen.resources[b]);
        assertEquals(0xdc2828, rgb(img, 100, 80));
        Screen.freeResource(b, 3);
    }

    @Test
    public void plainDialogTurnsAPagePerKeyAndClosesAfterTheLast() {
        // Opening sets state 31; isDialogDone at 31 makes the dialog's own text current again
        // although loadText(247) replaced it.
        Screen.openDialog(246, -1, 352 - 48, 0, 0, 0);
        assertEquals(31, Screen.dialogState);
        Screen.loadText(247);
        assertFalse(Screen.isDialogDone());
        assertSame("at 31 the dialog text is current", Screen.dialogText, Screen.textChars);
        // Forcing state 34 moves straight to page handling: 0x102 does not close, key 8 turns to a
        // page whose @a marker sets portrait 0, and -7 on the last page closes.
        Screen.dialogState = 34;
        Screen.dialogKey(0x102);
        assertFalse(Screen.isDialogDone());
        Screen.dialogKey(8);
        assertFalse(Screen.isDialogDone());
        assertEquals("@a", 0, Screen.portrait);
        Screen.dialogKey(-7);
        assertTrue(Screen.isDialogDone());
    }

    @Test
    public void cueDialogHandsEachAnswerOverForOneTickThenShowsItsResultPage() {
        for (int no = 0; no < 2; no++) {
            Screen.openDialog(260, -1, 352 - 48, 0, 0, 0);
            assertEquals(1, Screen.dialogArgs);
            assertFalse(Screen.isDialogDone());
            Screen.setParam(0, 0, 25, null, 0, 0);
            assertTrue(new String(Screen.dialogText).indexOf("costs 25    coins.") > 0);
            Screen.dialogState = 34;
            // After -7, key -6 answers with index 1 and key 8 with 0; dialogArgs becomes answer <<
            // 16 | 1 << 8 | 1, so 0x10101 for the second answer, and state 33 hands it over for
            // one tick.
            Screen.dialogKey(-7);
            Screen.dialogKey(no == 1 ? -6 : 8);
            assertEquals(no << 16 | 1 << 8 | 1, Screen.dialogArgs);
            assertFalse(Screen.isDialogDone());
            assertEquals(33, Screen.dialogState);
            // The reply 3 or 4 picks the result page; the next isDialogDone moves to 34 to show
            // it, and key 8 ends the dialog without the other page.
            Screen.dialogResult = no == 1 ? 4 : 3;
            assertFalse("the matching result page shows", Screen.isDialogDone());
            assertEquals(34, Screen.dialogState);
            Screen.dialogKey(8);
            assertTrue("the other result page is skipped", Screen.isDialogDone());
        }
    }

    @Test
    public void fadeRunsFadeStepTicksToTheTarget() {
        Screen.fadeStep = 20;
        Screen.fadeFrom = 0;
        int n = 0;
        // fadeStep counts ticks rather than an increment: from 0 to 240 with 20, fade returns true
        // 20 times and leaves fadeFrom at 240; the cap of 100 stops a fade that never ends.
        while (n < 100 && Screen.fade(240)) {
            n++;
        }
        assertEquals(20, n);
        assertEquals(240, Screen.fadeFrom);
    }

    @Test
    public void saveNumbersAreLittleEndian() {
        byte[] b = new byte[32];
        // 300 is 0x012C, stored as 2C 01 00 00 from offset 5, so its low two bytes read back as
        // 300.
        Screen.writeInt(b, 5, 300);
        assertEquals("an int read as a short", 300, Screen.readShort(b, 5));
        Screen.writeInt(b, 22, -70000);
        assertEquals(-70000, Screen.readInt(b, 22));
    }

    @Test
    public void bitStreamIsMsbFirstAndRoundTrips() {
        byte[] b = {-1, -1, -1, -1};
        Util.setBitBuffer(b);
        // Bits go most significant first: 0x5a fills byte 0; 2 as 10 plus the top six bits 101111
        // of 0xBEEF make 0xaf, the next eight 10111011 make 0xbb, and the last two fall in byte 3,
        // giving bitPos 26.
        Util.writeBits(0x5a, 8);
        Util.writeBits(2, 2);
        Util.writeBits(0xBEEF, 16);
        assertEquals(26, Util.bitPos);
        assertArrayEquals(new byte[] {0x5a, (byte) 0xaf, (byte) 0xbb, -1}, b);
        Util.setBitBuffer(b);
        assertEquals(0x5a, Util.readBits(8));
        assertEquals(2, Util.readBits(2));
        assertEquals(0xBEEF, Util.readBits(16));
        // Six more bits from position 26 are the untouched ones of byte 3, 111111 = 0x3f.
        assertEquals("bits past the written ones stay", 0x3f, Util.readBits(6));
    }

    @Test
    public void aThirdPopupReplacesAPopupAndNotAnEffectInFlight() {
        GameCore.allocQueue(16);
        // The first argument is read back from the top 16 bits of queueMeta and the last from bits
        // 13 to 15; the last arguments 5 count as popups and 4 as the one effect.
        GameCore.enqueue(1, 10, 10, 0, 0, 0, 5);
        GameCore.enqueue(2, 10, 10, 0, 0, 0, 5);
        GameCore.enqueue(0, 10, 10, 0, 0, 0, 4);
        // The third popup takes the first popup's slot 0 while the effect keeps its slot;
        // popupCount stays 2 and queueCount 1.
        GameCore.enqueue(3, 10, 10, 0, 0, 0, 5);
        assertEquals("the effect keeps its slot", 4, (GameCore.queueMeta[2] >> 13) & 7);
        assertEquals(3, GameCore.queueMeta[0] >>> 16);
        assertEquals(2, GameCore.popupCount);
        assertEquals(1, GameCore.queueCount);
    }
}
