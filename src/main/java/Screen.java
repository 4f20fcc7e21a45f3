import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: view, text, input, resources, animations, map layers, dialogs and the fade. All
 * static. drawText, drawChar, drawNumber, drawFrame, drawBox and tileFill take view-relative
 * coordinates (viewX/viewY are added); drawSlideIn and drawGradient take absolute ones.
 *
 * Resource formats. Every numbered resource is src/main/resources/res/<id>.txt (or .png), id in
 * decimal, read through Screen.class.getResourceAsStream.
 * 1. Number files: integers (decimal or 0x hex, optional sign) separated by white space or
 *    commas; '#' starts a comment to the end of the line. loadBytes/loadShorts/loadInts narrow
 *    each value to the array type. Used for the tables 466-479, the save layout 44, maps,
 *    animations, the palette 465 and the key table 493 (both below).
 * 2. Text files: UTF-8, one entry per line (a trailing newline makes no empty entry). A run of
 *    '~' is a parameter slot that setParam fills in place, padding the rest of the run with
 *    spaces. An entry starting with '$' ends a page: drawText stops before it. "@x" (x a letter)
 *    is never drawn; in a dialog it shows portrait x - 'a' from that page on (a change of
 *    portrait between pages sets dialogFlags 0x40, so the portrait swaps sides).
 *    Dialogs (openDialog) show one page at a time; -7, fire (keyCode 8) or -6 turn the page and
 *    the last page closes the dialog. The first char of a page's first entry may mark the page
 *    (the mark is not drawn): '?' is a yes/no question, answered with -7/fire (yes, answer 0)
 *    or -6 (no, answer 1); the n-th '?' page is step n of the dialog's cue record, so only the
 *    cue dialogs 0x104-0x10a may have them. '+' is a page shown only when the last step was
 *    applied (dialogResult 3), '-' only when it was not (dialogResult 4). Portrait letters
 *    must stay below the length of GameCore's portraitIds (it indexes portraits unchecked).
 * 4. Animations (acquire(id, arg, pool) puts a byte[] into resources[handle]): first number =
 *    image id (res/<image>.png; an arg != -1 replaces it), then any number of groups
 *    "animId frameCount" each followed by frameCount frames of 22 numbers:
 *    sx sy w h ox oy duration trigger b0..b13 (image region; offset of the region's top-left
 *    from the anchor; duration in ticks; trigger 1 = action frame; bounds relative to the anchor:
 *    body l,t,r,b (0-3), sense (4-7), attack (8-11), hotspot x,y (12-13)). In memory: big-endian
 *    signed shorts: [0] image id, [1] N = highest animId + 1, [2..2+N) short index of each
 *    anim's record (0 = none); a record is frameCount, then frameCount * 22 shorts.
 * 5. Maps res/<level code>.txt (numbers): "layerCount mainLayer backLayer musicId entryDialog"
 *    (musicId: track /m<id>, -1 none; entryDialog: text offset n of text 0xef + n, -1 none),
 *    then per layer "cols rows tileW tileH imageId" and cols*rows tile numbers, row-major
 *    (0 = empty; tile n > 0 is region n-1 of res/<imageId>.png, regions laid out row-major
 *    across the image; a tile size of 0 takes the area's); then "T" and T pairs
 *    "terrain flags" for tile numbers 0..T-1 (tileAt gives the terrain: 0 wall, which starts
 *    solid in the collision grid, 1-2 ramps, 3-4 hazards, 5+ floor; tileFlags gives the flags,
 *    e.g. a ramp's direction, 0/1 = rightward; a tile >= T is terrain 5, flags 0; outside the
 *    map is a wall); then "objectCount" and objectCount records "word left top right bottom"
 *    in map px (word & 0xe000: 0 area, 0x4000 level link, 0x8000 entity, 0xc000 object).
 *    Layer i is seen through area i (initAreas/setArea; GameCanvas makes area 0 the view and
 *    area 1 viewW x 144), cut to the layer's size, at (x, y) of loadMap in the view, centred
 *    instead when loadMap's flag is set and the layer is smaller. layerData holds 22 ints per
 *    layer: [0] image id, [1] cols, [2] rows, [4] width and [5] height in px, [6] tileW,
 *    [7] tileH, [8] [9] position in the view, [10] [11] view left/top in layer px, [12] [13]
 *    view width/height. layers[i] is a short[rows][cols] of tile numbers.
 * 465 (getResource, then configure): the palette "text colour, dialog border, dialog fill".
 * 493 (loadRange(0, 0x3b, 493)): per device key code 0..59 the action mapKey returns (0 = ask
 *    getGameAction), e.g. the digits 2/4/5/6/8 (codes 50-56), which the emulator leaves unmapped.
 */
public class Screen {
    public static int screenW, screenH, viewX, viewY, viewW, viewH;
    /** Frames since the current state was entered; GameCanvas counts it. */
    public static int ticks;
    /** The chosen style 0-4 (GameCore reads it as a frame index). */
    public static int styleIndex;

    /** The current text; entry i starts at textIndex[i] & 0xFFFF and has textIndex[i] >> 16 chars. */
    public static char[] textChars;
    public static int[] textIndex;

    /**
     * The last press: keyPressed until consumed; keyCode -6/-7 for the soft keys, 8 for fire,
     * 0x100 | action for other keys; keyBits its action bit (1 fire, 2 up, 4 down, 8 left,
     * 0x10 right, else 0). keysHeld has the bits of the keys held now.
     */
    public static boolean keyPressed;
    public static int keyCode, keyBits, keysHeld, inputMode;

    /** Animation byte[]s by handle (acquire/freeResource). */
    public static Object[] resources;

    public static int layerCount, mainLayer, backLayer, objectCount;
    /** The main layer's rectangle in the view; mapY is also the top limit for actors. */
    public static int mapX, mapY, mapW, mapH;
    public static int musicId = -1, entryDialog = -1, touchedObject = -1;
    public static int[] layerData;
    public static Object[] layers;
    /** Map records, 5 shorts each. */
    public static short[] objects;

    public static int shakeX, shakeY;
    /** fade: fadeStep ticks remain, fadeFrom is the level drawn (0-255), fadeTo the target. */
    public static int fadeStep, fadeFrom, fadeTo;

    /** 30 closed, 31 opened, 32 answered, 33 answer to apply (one tick), 34 showing a page. */
    public static int dialogState = 30;
    /** dialogArgs: answer (0 yes) << 16 | step << 8 | step count. */
    public static int dialogId, dialogArgs, dialogResult, dialogFlags, dialogHeight, portrait = -1;
    public static char[] dialogText;

    private static final int[] COLOURS = {0xffffff, 0xffffff, 0x000080};
    /** Triangles for \u00b0 down, \u00b1 right, \u00b2 up, \u00b3 left in a 12 x 12 box. */
    private static final int[] ARROWS = {1, 3, 11, 3, 6, 9, 3, 1, 3, 11, 9, 6, 1, 9, 11, 9, 6, 3, 9, 1, 9, 11, 3, 6};
    private static int[] colours = COLOURS, areas, terrain, keyTable, dialogRaw, dialogIndex;
    private static int[] lines = new int[64];
    private static Font font;
    private static Random rng = new Random();
    private static Hashtable cache;
    private static Image[] tileImages;
    private static byte[][] grids;
    private static boolean dirty;
    private static int keyFirst, pageStart, pageStop, dialogWrap, dialogLines;

    // ---- session set-up and release ----

    /** Creates the animation image cache and clears the keys. */
    public static void init() {
        cache = new Hashtable();
        clearKeys();
    }

    /** Sizes the resource table; acquire grows it when it is full. */
    public static void setup(int size) {
        resources = new Object[size];
    }

    public static void setMode(int mode) {
        inputMode = mode;
    }

    /** Reads number file id as the actions of device key codes first..last (see mapKey). */
    public static void loadRange(int first, int last, int id) {
        int[] d = loadInts(id);
        keyFirst = first;
        keyTable = null;
        if (d != null) {
            keyTable = new int[Math.min(d.length, last - first + 1)];
            System.arraycopy(d, 0, keyTable, 0, keyTable.length);
        }
    }

    /** Number file id as an int[] (null if missing); GameCanvas passes the palette to configure. */
    public static Object getResource(int id) {
        return loadInts(id);
    }

    public static void releaseGraphics() {
        cache = null;
    }

    public static void releaseBuffers() {
        releaseText();
        dialogText = null;
        dialogRaw = null;
        dialogIndex = null;
        keyTable = null;
    }

    public static void releaseData() {
        unloadMap();
        resources = null;
    }

    /** Allocates count layer areas of w x h with tiles of tileW x tileH. */
    public static void initAreas(MIDlet m, int w, int h, int tileW, int tileH, int count) {
        areas = new int[4 * count];
        for (int i = 0; i < count; i++) {
            setArea(i, w, h, tileW, tileH);
        }
    }

    /** Area i bounds layer i's view (w x h); its tile size serves layers whose map gives 0. */
    public static void setArea(int i, int w, int h, int tileW, int tileH) {
        areas[4 * i] = w;
        areas[4 * i + 1] = h;
        areas[4 * i + 2] = tileW;
        areas[4 * i + 3] = tileH;
    }

    /** Each argument that is an int[] becomes the palette, each Font the text font; nulls are skipped. */
    public static void configure(Object o, Object a, Object b) {
        Object[] v = {o, a, b};
        for (int i = 0; i < 3; i++) {
            if (v[i] instanceof int[] && ((int[]) v[i]).length >= 3) {
                colours = (int[]) v[i];
            } else if (v[i] instanceof Font) {
                font = (Font) v[i];
            }
        }
    }

    public static void releaseAreas() {
        areas = null;
        colours = COLOURS;
        font = null;
    }

    /** A centred w x h view; with clear the next layer paint first clears the view. */
    public static void setPanel(int w, int h, boolean clear) {
        viewW = w;
        viewH = h;
        viewX = (screenW - w) >> 1;
        viewY = (screenH - h) >> 1;
        if (clear) {
            repaintAll();
        }
    }

    /** The next paintLayer clears the view first, dropping pixels the layers do not cover. */
    public static void repaintAll() {
        dirty = true;
    }

    // ---- input ----

    /**
     * Soft keys -6/-7 stay; a key code in the key table gives its entry when not 0; else the
     * game actions FIRE, UP, DOWN, LEFT, RIGHT give 1, 2, 4, 8, 0x10 and any other key 0x20.
     */
    public static int mapKey(Canvas c, int code) {
        if (code == -6 || code == -7) {
            return code;
        }
        if (keyTable != null && code >= keyFirst && code - keyFirst < keyTable.length && keyTable[code - keyFirst] != 0) {
            return keyTable[code - keyFirst];
        }
        int a;
        try {
            a = c.getGameAction(code);
        } catch (IllegalArgumentException e) {
            a = 0;
        }
        return a == Canvas.FIRE ? 1 : a == Canvas.UP ? 2 : a == Canvas.DOWN ? 4 : a == Canvas.LEFT ? 8 : a == Canvas.RIGHT ? 0x10 : 0x20;
    }

    /** action is a mapKey result. */
    public static void setKey(int action, boolean down) {
        int bit = action > 0 ? action & 0x1f : 0;
        if (down) {
            keyPressed = true;
            keyBits = bit;
            keyCode = action == 1 ? 8 : action < 0 ? action : 0x100 | action;
            keysHeld |= bit;
        } else {
            keysHeld &= ~bit;
        }
    }

    public static void clearKeys() {
        keyPressed = false;
        keyCode = 0;
        keyBits = 0;
        keysHeld = 0;
    }

    // ---- numbers, save helpers, random ----

    /** The bytes of a resource on the class path, null if missing. */
    static byte[] read(String path) {
        InputStream in = Screen.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Number file id (format 1), null if missing. */
    public static int[] loadInts(int id) {
        byte[] b = read("/res/" + id + ".txt");
        if (b == null) {
            return null;
        }
        int[] out = new int[b.length / 2 + 1];
        int n = 0;
        for (int i = 0; i < b.length; ) {
            int c = b[i];
            if (c == '#') {
                while (i < b.length && b[i] != '\n') {
                    i++;
                }
            } else if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                int j = i;
                while (j < b.length && b[j] > ' ' && b[j] != ',' && b[j] != '#') {
                    j++;
                }
                String t = new String(b, c == '-' || c == '+' ? i + 1 : i, c == '-' || c == '+' ? j - i - 1 : j - i);
                long v = t.startsWith("0x") || t.startsWith("0X") ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
                out[n++] = (int) (c == '-' ? -v : v);
                i = j;
            } else {
                i++;
            }
        }
        int[] r = new int[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    public static short[] loadShorts(int id) {
        int[] d = loadInts(id);
        short[] r = d == null ? null : new short[d.length];
        for (int i = 0; r != null && i < d.length; i++) {
            r[i] = (short) d[i];
        }
        return r;
    }

    public static byte[] loadBytes(int id) {
        int[] d = loadInts(id);
        byte[] r = d == null ? null : new byte[d.length];
        for (int i = 0; r != null && i < d.length; i++) {
            r[i] = (byte) d[i];
        }
        return r;
    }

    /** Little-endian, as the save layout needs (ints and shorts share offsets 2, 5 and 22). */
    public static int readInt(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | b[o + 3] << 24;
    }

    public static void writeInt(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) {
            b[o + i] = (byte) (v >> (8 * i));
        }
    }

    public static short readShort(byte[] b, int o) {
        return (short) ((b[o] & 0xff) | b[o + 1] << 8);
    }

    public static void writeShort(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    /** True when any of the n bits from bit a + index * n of the bit array at byte base is set (bit i = 1 << (i & 7)). */
    public static boolean testFlag(byte[] b, int index, int a, int n, int base) {
        for (int i = a + index * n; i < a + index * n + n; i++) {
            if ((b[base + (i >> 3)] & (1 << (i & 7))) != 0) {
                return true;
            }
        }
        return false;
    }

    public static void setFlag(byte[] b, int index, int a, int n, int base) {
        for (int i = a + index * n; i < a + index * n + n; i++) {
            b[base + (i >> 3)] |= (byte) (1 << (i & 7));
        }
    }

    /** lo..hi inclusive. */
    public static int random(int lo, int hi) {
        return hi <= lo ? lo : lo + (rng.nextInt() >>> 1) % (hi - lo + 1);
    }

    // ---- text ----

    private static Font font() {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        return font;
    }

    /** Text id (format 2) becomes the current text; a missing text is empty. */
    public static void loadText(int id) {
        byte[] b = read("/res/" + id + ".txt");
        String s = "";
        try {
            s = b == null ? s : new String(b, "UTF-8");
        } catch (IOException e) {
        }
        int len = s.length(), n = 0, k = 0, start = 0;
        char[] c = new char[len];
        int[] idx = new int[len + 1];
        for (int i = 0; i <= len; i++) {
            char ch = i < len ? s.charAt(i) : '\n';
            if (ch == '\n') {
                if (i < len || k > start) {
                    idx[n++] = start | (k - start) << 16;
                }
                start = k;
            } else if (ch != '\r') {
                c[k++] = ch;
            }
        }
        textChars = new char[k];
        System.arraycopy(c, 0, textChars, 0, k);
        textIndex = new int[n];
        System.arraycopy(idx, 0, textIndex, 0, n);
    }

    public static void setText(char[] chars, int[] index) {
        textChars = chars;
        textIndex = index;
    }

    public static void releaseText() {
        setText(null, null);
    }

    /**
     * Fills the first '~' run of entry with the decimal number (at least fmt digits) when src is
     * null, else with src[off..off+len); the rest of the run becomes spaces.
     */
    public static void setParam(int entry, int fmt, int number, char[] src, int off, int len) {
        if (textIndex == null || entry < 0 || entry >= textIndex.length) {
            return;
        }
        int s = textIndex[entry] & 0xffff, e = s + (textIndex[entry] >>> 16);
        while (s < e && textChars[s] != '~') {
            s++;
        }
        String v = src == null ? digits(number, fmt) : new String(src, off, len);
        for (int i = 0; s < e && textChars[s] == '~'; i++, s++) {
            textChars[s] = i < v.length() ? v.charAt(i) : ' ';
        }
    }

    private static String digits(int v, int min) {
        String s = Integer.toString(v);
        while (s.length() < min) {
            s = "0" + s;
        }
        return s;
    }

    public static int lineHeight(int f) {
        return font().getHeight();
    }

    /** Width of entry id on one line. */
    public static int textWidth(int f, int id) {
        return textIndex == null || id < 0 || id >= textIndex.length ? 0 : span(null, textIndex[id] & 0xffff, (textIndex[id] & 0xffff) + (textIndex[id] >>> 16), 0, 0);
    }

    /** Draws (g != null) or measures chars s..e at x, y, skipping "@x"; returns the width. */
    private static int span(Graphics g, int s, int e, int x, int y) {
        int x0 = x;
        for (int i = s; i < e; i++) {
            if (textChars[i] == '@') {
                i++;
            } else {
                x = drawChar(g, textChars[i], x, y, 0, -1);
            }
        }
        return x - x0;
    }

    /** 0xa centre, 2 right (or bottom with 5/4): how far the anchor point lies into size. */
    private static int shift(int anchor, int both, int one, int size) {
        return (anchor & both) == both ? size >> 1 : (anchor & one) != 0 ? size : 0;
    }

    private static int addLine(int n, int s, int e) {
        if (2 * n + 2 > lines.length) {
            int[] l = new int[lines.length * 2];
            System.arraycopy(lines, 0, l, 0, lines.length);
            lines = l;
        }
        lines[2 * n] = s;
        lines[2 * n + 1] = e;
        return n + 1;
    }

    /**
     * Draws entries id.. (flags bits 24-31: count, 0 = one, 0xFF = the rest) wrapped at flags
     * bits 0-15 (0 = no wrap), showing at most flags bits 16-23 lines (0 = all) from line start,
     * aligned to x, y by anchor (0xa centre, 2 right; 5 middle, 4 bottom). Stops at a '$' entry.
     * Returns the number of lines; a null g only measures.
     */
    public static int drawText(Graphics g, int id, int x, int y, int anchor, int flags, int start, int f) {
        if (textIndex == null || id < 0 || id >= textIndex.length) {
            return 0;
        }
        int count = flags >>> 24, wrap = flags & 0xffff, max = (flags >> 16) & 0xff, n = 0;
        int last = count == 0xff ? textIndex.length : Math.min(id + (count == 0 ? 1 : count), textIndex.length);
        for (int en = id; en < last; en++) {
            int s = textIndex[en] & 0xffff, e = s + (textIndex[en] >>> 16), ls = s, sp = -1, w = 0;
            if (e > s && textChars[s] == '$') {
                break;
            }
            for (int i = s; i < e; i++) {
                char c = textChars[i];
                if (c == '@') {
                    i++;
                    continue;
                }
                int cw = drawChar(null, c, 0, 0, 0, -1);
                if (c == ' ') {
                    sp = i;
                }
                if (wrap > 0 && w + cw > wrap && i > ls) {
                    n = addLine(n, ls, sp > ls ? sp : i);
                    ls = sp > ls ? sp + 1 : i;
                    w = span(null, ls, i + 1, 0, 0);
                    sp = -1;
                } else {
                    w += cw;
                }
            }
            n = addLine(n, ls, e);
        }
        if (g != null) {
            int lh = lineHeight(0), from = Math.max(start, 0), to = max > 0 ? Math.min(n, from + max) : n;
            y -= shift(anchor, 5, 4, (to - from) * lh);
            for (int l = from; l < to; l++, y += lh) {
                int s = lines[2 * l], e = lines[2 * l + 1];
                span(g, s, e, x - shift(anchor, 0xa, 2, span(null, s, e, 0, 0)), y);
            }
        }
        return n;
    }

    /**
     * Draws ch at x, y, or centred in width when width != -1; \u00b0 \u00b1 \u00b2 \u00b3 are
     * 12-px arrows (down, right, up, left). Returns x plus the advance; a null g only measures.
     */
    public static int drawChar(Graphics g, char ch, int x, int y, int f, int width) {
        boolean arrow = ch >= '\u00b0' && ch <= '\u00b3';
        int a = arrow ? 12 : font().charWidth(ch);
        if (width != -1) {
            x += (width - a) >> 1;
        }
        if (g != null) {
            int x0 = viewX + x, y0 = viewY + y;
            g.setColor(colours[0]);
            if (arrow) {
                int k = (ch - '\u00b0') * 6;
                y0 += (font().getHeight() - 12) >> 1;
                g.fillTriangle(x0 + ARROWS[k], y0 + ARROWS[k + 1], x0 + ARROWS[k + 2], y0 + ARROWS[k + 3], x0 + ARROWS[k + 4], y0 + ARROWS[k + 5]);
            } else {
                g.setFont(font());
                g.drawChar(ch, x0, y0, Graphics.TOP | Graphics.LEFT);
            }
        }
        return x + a;
    }

    /** Draws value with at least minDigits digits at x, y; returns the x after the last digit. */
    public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, boolean b, int width, int f) {
        String s = digits(value, minDigits);
        for (int i = 0; i < s.length(); i++) {
            x = drawChar(g, s.charAt(i), x, y, f, -1);
        }
        return x;
    }

    // ---- drawing ----

    /** A w x h box of colour border with its inside, inset by bw, filled with fill. */
    public static void drawBox(Graphics g, int border, int fill, int x, int y, int w, int h, int bw) {
        g.setColor(border);
        g.fillRect(viewX + x, viewY + y, w, h);
        g.setColor(fill);
        g.fillRect(viewX + x + bw, viewY + y + bw, w - 2 * bw, h - 2 * bw);
    }

    /** c1 at t = 0 to c2 at t = 256, per channel. */
    public static int blendColor(int c1, int c2, int t) {
        t = Math.max(0, Math.min(256, t));
        int r = 0;
        for (int sh = 0; sh < 24; sh += 8) {
            int a = (c1 >> sh) & 0xff;
            r |= (a + ((((c2 >> sh) & 0xff) - a) * t >> 8)) << sh;
        }
        return r;
    }

    /** steps horizontal bands from c1 at the top to c2 at the bottom. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int steps) {
        for (int i = 0; i < steps; i++) {
            g.setColor(blendColor(c1, c2, steps > 1 ? i * 256 / (steps - 1) : 0));
            g.fillRect(x, y + h * i / steps, w, h * (i + 1) / steps - h * i / steps);
        }
    }

    /**
     * Slide-in: frames[0] cut into n horizontal strips; strip k is drawn offset + k * step px
     * away (up for mode 2, else left), or in place at (x, y) once offset is 0.
     */
    public static void drawSlideIn(Graphics g, int x, int y, SpriteSheet s, int mode, int offset, int step, int n) {
        Image img = s.frames[0];
        int w = img.getWidth(), h = img.getHeight();
        for (int k = 0; k < n; k++) {
            int y0 = h * k / n, y1 = h * (k + 1) / n, d = offset > 0 ? offset + k * step : 0;
            if (y1 > y0) {
                g.drawRegion(img, 0, y0, w, y1 - y0, Sprite.TRANS_NONE, mode == 2 ? x : x - d, mode == 2 ? y + y0 - d : y + y0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** frames[0] placed in the view by align (0xa centre, 2 right; 5 middle, 4 bottom). */
    public static void drawSpriteAligned(Graphics g, SpriteSheet s, int align) {
        Image img = s.frames[0];
        g.drawImage(img, viewX + shift(align, 0xa, 2, viewW) - shift(align, 0xa, 2, img.getWidth()), viewY + shift(align, 5, 4, viewH) - shift(align, 5, 4, img.getHeight()), Graphics.TOP | Graphics.LEFT);
    }

    /** Covers the rectangle with s.frames[frame], one copy per tileW x tileH cell. */
    public static void tileFill(Graphics g, int x, int y, int w, int h, SpriteSheet s, int frame, int tileW, int tileH) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        x += viewX;
        y += viewY;
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += tileH) {
            for (int tx = x; tx < x + w; tx += tileW) {
                g.drawImage(s.frames[frame], tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Moves fadeFrom one step toward target; false once fadeStep has run out. */
    public static boolean fade(int target) {
        fadeTo = target;
        if (fadeStep <= 0) {
            return false;
        }
        fadeFrom += (fadeTo - fadeFrom) / fadeStep--;
        return true;
    }

    /** Draws the fade: bands of colour closing from the top and bottom of the view, fadeFrom / 255 of the way. */
    public static void drawFade(Graphics g, int colour) {
        int h = viewH * Math.max(0, Math.min(255, fadeFrom)) / 510;
        g.setColor(colour);
        g.fillRect(viewX, viewY, viewW, h);
        g.fillRect(viewX, viewY + viewH - h, viewW, h);
    }

    // ---- animations ----

    private static Image image(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    private static void put(byte[] b, int i, int v) {
        b[2 * i] = (byte) (v >> 8);
        b[2 * i + 1] = (byte) v;
    }

    /** Loads animation id (format 4) and its image; returns its handle in resources. The pool is not used. */
    public static int acquire(int id, int arg, int pool) {
        int[] d = loadInts(id);
        if (d == null) {
            d = new int[] {arg};
        }
        int n = 0;
        for (int p = 1; p + 1 < d.length; p += 2 + d[p + 1] * 22) {
            n = Math.max(n, d[p] + 1);
        }
        byte[] b = new byte[2 * (2 + n + d.length)];
        put(b, 0, arg != -1 ? arg : d[0]);
        put(b, 1, n);
        int q = 2 + n;
        for (int p = 1; p + 1 < d.length; ) {
            int k = 1 + d[p + 1] * 22;
            put(b, 2 + d[p], q);
            for (int i = 0; i < k && p + 1 + i < d.length; i++) {
                put(b, q + i, d[p + 1 + i]);
            }
            q += k;
            p += 1 + k;
        }
        Integer key = new Integer(shortAt(b, 0));
        if (cache.get(key) == null) {
            Image img = image(key.intValue());
            if (img != null) {
                cache.put(key, img);
            }
        }
        int h = 0;
        while (h < resources.length && resources[h] != null) {
            h++;
        }
        if (h == resources.length) {
            Object[] r = new Object[2 * h + 1];
            System.arraycopy(resources, 0, r, 0, h);
            resources = r;
        }
        resources[h] = b;
        return h;
    }

    /** Frees a handle (-1 and freed handles are ignored) and drops its image once no animation uses it. */
    public static void freeResource(int handle, int pool) {
        if (resources == null || handle < 0 || handle >= resources.length || resources[handle] == null) {
            return;
        }
        int id = shortAt((byte[]) resources[handle], 0);
        resources[handle] = null;
        for (int i = 0; i < resources.length; i++) {
            if (resources[i] != null && shortAt((byte[]) resources[i], 0) == id) {
                return;
            }
        }
        if (cache != null) {
            cache.remove(new Integer(id));
        }
    }

    public static int shortAt(byte[] data, int index) {
        return (short) ((data[2 * index] << 8) | (data[2 * index + 1] & 0xff));
    }

    public static int frameCount(byte[] data, int anim) {
        if (data == null || anim < 0 || anim >= shortAt(data, 1) || shortAt(data, 2 + anim) == 0) {
            return 0;
        }
        return shortAt(data, shortAt(data, 2 + anim));
    }

    /** Short index of the frame's 22-short record, -1 if none. */
    public static int frameAt(byte[] data, int anim, int frame) {
        return frame < 0 || frame >= frameCount(data, anim) ? -1 : shortAt(data, 2 + anim) + 1 + frame * 22;
    }

    /**
     * Draws the frame with its anchor at x, y (view-relative when view is set); transform 2
     * mirrors, placing the region at -(ox + w). Returns true at or past the anim's last frame.
     */
    public static boolean drawFrame(Graphics g, int x, int y, int anim, int frame, int a, boolean view, int transform, byte[] data) {
        int i = frameAt(data, anim, frame);
        if (i < 0) {
            return true;
        }
        Image img = cache == null ? null : (Image) cache.get(new Integer(shortAt(data, 0)));
        int w = shortAt(data, i + 2), h = shortAt(data, i + 3), ox = shortAt(data, i + 4);
        if (img != null && w > 0 && h > 0) {
            if (view) {
                x += viewX;
                y += viewY;
            }
            g.drawRegion(img, shortAt(data, i), shortAt(data, i + 1), w, h, transform, transform == Sprite.TRANS_MIRROR ? x - ox - w : x + ox, y + shortAt(data, i + 5), Graphics.TOP | Graphics.LEFT);
        }
        return frame >= frameCount(data, anim) - 1;
    }

    // ---- maps and layers ----

    private static int area(int i, int k) {
        return areas == null ? (k == 1 || k == 3 ? viewH : viewW) : areas[Math.min(i, areas.length / 4 - 1) * 4 + k];
    }

    /** Loads map id (format 5) with its layers at (x, y) in the view, centred when centre is set and they are smaller. */
    public static void loadMap(int id, int x, int y, boolean centre) {
        int[] d = loadInts(id);
        int p = 5;
        layerCount = d[0];
        mainLayer = d[1];
        backLayer = d[2];
        musicId = d[3];
        entryDialog = d[4];
        layerData = new int[22 * layerCount];
        layers = new Object[layerCount];
        tileImages = new Image[layerCount];
        grids = new byte[layerCount][];
        for (int i = 0; i < layerCount; i++, p += 5) {
            int[] l = layerData;
            int b = 22 * i, cols = d[p], rows = d[p + 1];
            l[b] = d[p + 4];
            l[b + 1] = cols;
            l[b + 2] = rows;
            l[b + 6] = d[p + 2] != 0 ? d[p + 2] : area(i, 2);
            l[b + 7] = d[p + 3] != 0 ? d[p + 3] : area(i, 3);
            l[b + 4] = cols * l[b + 6];
            l[b + 5] = rows * l[b + 7];
            l[b + 12] = Math.min(area(i, 0), l[b + 4]);
            l[b + 13] = Math.min(area(i, 1), l[b + 5]);
            l[b + 8] = x + (centre ? (viewW - l[b + 12]) >> 1 : 0);
            l[b + 9] = y + (centre ? (viewH - l[b + 13]) >> 1 : 0);
            short[][] t = new short[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    t[r][c] = (short) d[p + 5 + r * cols + c];
                }
            }
            p += rows * cols;
            layers[i] = t;
            tileImages[i] = image(l[b]);
        }
        terrain = new int[2 * d[p]];
        System.arraycopy(d, p + 1, terrain, 0, terrain.length);
        p += 1 + terrain.length;
        objectCount = d[p++];
        objects = new short[5 * objectCount];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (short) d[p + i];
        }
        int m = 22 * mainLayer;
        mapX = layerData[m + 8];
        mapY = layerData[m + 9];
        mapW = layerData[m + 12];
        mapH = layerData[m + 13];
    }

    /** Drops the loaded map (none loaded is fine). */
    public static void unloadMap() {
        layerCount = 0;
        objectCount = 0;
        objects = null;
        layers = null;
        tileImages = null;
        grids = null;
        terrain = null;
        musicId = -1;
        entryDialog = -1;
    }

    /** Moves the layer's view to top-left x, y (absolute) or centred on x, y; clamp keeps it inside the layer. */
    public static void scrollLayer(int layer, int x, int y, boolean absolute, boolean clamp) {
        int b = 22 * layer;
        if (!absolute) {
            x -= layerData[b + 12] >> 1;
            y -= layerData[b + 13] >> 1;
        }
        if (clamp) {
            x = Math.max(0, Math.min(x, layerData[b + 4] - layerData[b + 12]));
            y = Math.max(0, Math.min(y, layerData[b + 5] - layerData[b + 13]));
        }
        layerData[b + 10] = x;
        layerData[b + 11] = y;
    }

    /** Draws the layer's visible tiles shifted by dx, dy; clear (or a repaintAll) clears the view first. */
    public static void paintLayer(int layer, Graphics g, int dx, int dy, boolean clear) {
        if (clear || dirty) {
            g.setColor(0);
            g.fillRect(viewX, viewY, viewW, viewH);
            dirty = false;
        }
        Image img = layer < layerCount ? tileImages[layer] : null;
        int[] l = layerData;
        int b = 22 * layer;
        if (img == null || img.getWidth() < l[b + 6]) {
            return;
        }
        int tw = l[b + 6], th = l[b + 7], left = l[b + 10], top = l[b + 11], per = img.getWidth() / tw;
        int x = viewX + l[b + 8] + dx - left, y = viewY + l[b + 9] + dy - top;
        short[][] t = (short[][]) layers[layer];
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + left, y + top, l[b + 12], l[b + 13]);
        for (int r = Math.max(0, top / th); r < l[b + 2] && r * th < top + l[b + 13]; r++) {
            for (int c = Math.max(0, left / tw); c < l[b + 1] && c * tw < left + l[b + 12]; c++) {
                int n = t[r][c] - 1;
                if (n >= 0 && (n / per + 1) * th <= img.getHeight()) {
                    g.drawRegion(img, n % per * tw, n / per * th, tw, th, Sprite.TRANS_NONE, x + c * tw, y + r * th, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Builds the layer's collision grid from its tiles: walls (terrain 0) solid, the rest free. */
    public static void prepareLayer(int layer) {
        int cols = layerData[22 * layer + 1];
        short[][] t = (short[][]) layers[layer];
        byte[] grid = new byte[cols * layerData[22 * layer + 2]];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = (byte) (terrainOf(t[i / cols][i % cols]) == 0 ? 1 : 0);
        }
        grids[layer] = grid;
    }

    public static int toScreenX(int layer, int x) {
        return layerData[22 * layer + 8] - layerData[22 * layer + 10] + x;
    }

    public static int toScreenY(int layer, int y) {
        return layerData[22 * layer + 9] - layerData[22 * layer + 11] + y;
    }

    /** As toScreenX, in 1/256 px. */
    public static int toScreenFixedX(int layer, int x) {
        return (toScreenX(layer, 0) << 8) + x;
    }

    public static int toScreenFixedY(int layer, int y) {
        return (toScreenY(layer, 0) << 8) + y;
    }

    /** Cell index of the 1/256-px point, -1 outside the map. */
    private static int cell(int layer, int x, int y) {
        if (layer >= layerCount || x < 0 || y < 0) {
            return -1;
        }
        int b = 22 * layer, c = (x >> 8) / layerData[b + 6], r = (y >> 8) / layerData[b + 7];
        return c < layerData[b + 1] && r < layerData[b + 2] ? r * layerData[b + 1] + c : -1;
    }

    private static int tile(int layer, int cell) {
        if (cell < 0) {
            return -1;
        }
        int cols = layerData[22 * layer + 1];
        return ((short[][]) layers[layer])[cell / cols][cell % cols];
    }

    private static int terrainOf(int tile) {
        return tile < 0 ? 0 : 2 * tile < terrain.length ? terrain[2 * tile] : 5;
    }

    /** Collision value at the 1/256-px point: 1 solid (walls, stamped boxes, outside), else 0. */
    public static int solidAt(int layer, int x, int y) {
        int c = cell(layer, x, y);
        return c < 0 ? 1 : grids[layer] == null ? 0 : grids[layer][c];
    }

    /** Terrain at the 1/256-px point (0 outside), or with raw the tile number (-1 outside). */
    public static int tileAt(int layer, int x, int y, boolean raw) {
        int t = tile(layer, cell(layer, x, y));
        return raw ? t : terrainOf(t);
    }

    public static int tileFlags(int layer, int x, int y) {
        int t = tile(layer, cell(layer, x, y));
        return t >= 0 && 2 * t + 1 < terrain.length ? terrain[2 * t + 1] : 0;
    }

    /** Stamps v over the cells of the 1/256-px box; 0 gives walls their solid value back. */
    public static void setCollision(int layer, int l, int t, int r, int b, byte v) {
        if (layer >= layerCount || grids[layer] == null) {
            return;
        }
        int base = 22 * layer, cols = layerData[base + 1], tw = layerData[base + 6], th = layerData[base + 7];
        short[][] tiles = (short[][]) layers[layer];
        for (int row = Math.max(0, (t >> 8) / th); row <= Math.min(layerData[base + 2] - 1, (b >> 8) / th); row++) {
            for (int col = Math.max(0, (l >> 8) / tw); col <= Math.min(cols - 1, (r >> 8) / tw); col++) {
                grids[layer][row * cols + col] = v == 0 && terrainOf(tiles[row][col]) == 0 ? 1 : v;
            }
        }
    }

    // ---- dialogs ----

    private static char mark(int e) {
        return (dialogRaw[e] >>> 16) == 0 ? 0 : dialogText[dialogRaw[e] & 0xffff];
    }

    private static int pageEnd(int e) {
        while (e < dialogRaw.length && mark(e) != '$') {
            e++;
        }
        return e;
    }

    /**
     * Opens text textId as a dialog (it also becomes the current text): portrait to start with,
     * wrap width, initial dialogFlags, the least number of lines the box has room for, and the
     * entry to start at.
     */
    public static void openDialog(int textId, int face, int width, int flags, int minLines, int first) {
        loadText(textId);
        dialogText = textChars;
        dialogRaw = textIndex;
        dialogIndex = new int[dialogRaw.length];
        int steps = 0;
        for (int e = 0, top = 1; e < dialogRaw.length; e++) {
            char m = mark(e);
            boolean marked = top == 1 && (m == '?' || m == '+' || m == '-');
            steps += top == 1 && m == '?' ? 1 : 0;
            dialogIndex[e] = marked ? dialogRaw[e] + 1 - 0x10000 : dialogRaw[e];
            top = m == '$' ? 1 : 0;
        }
        dialogId = textId;
        dialogArgs = steps;
        dialogResult = 0;
        dialogFlags = flags;
        portrait = face;
        dialogWrap = width - 8;
        dialogLines = minLines;
        showPage(first);
        if (dialogState != 30) {
            dialogState = 31;
        }
    }

    /** Shows the page starting at entry e, skipping result pages that do not match dialogResult. */
    private static void showPage(int e) {
        while (e < dialogRaw.length && ((mark(e) == '+' && dialogResult != 3) || (mark(e) == '-' && dialogResult != 4))) {
            e = pageEnd(e) + 1;
        }
        dialogState = e < dialogRaw.length ? 34 : 30;
        if (dialogState == 30) {
            return;
        }
        pageStart = e;
        pageStop = pageEnd(e);
        int end = pageStop < dialogRaw.length ? dialogRaw[pageStop] & 0xffff : dialogText.length;
        for (int i = dialogRaw[e] & 0xffff; i + 1 < end; i++) {
            if (dialogText[i] == '@') {
                int p = (dialogText[i + 1] | 0x20) - 'a';
                if (portrait >= 0 && p != portrait) {
                    dialogFlags |= 0x40;
                }
                portrait = p;
                break;
            }
        }
        char[] savedChars = textChars;
        int[] savedIndex = textIndex;
        setText(dialogText, dialogIndex);
        int n = drawText(null, pageStart, 0, 0, 0, (pageStop - pageStart) << 24 | dialogWrap, 0, 0);
        setText(savedChars, savedIndex);
        dialogHeight = Math.max(Math.max(n, dialogLines) * lineHeight(0) + 8, 52);
    }

    /** -7, fire (8) or -6 turn the page, or answer a question page (-6 = no). */
    public static void dialogKey(int key) {
        if (dialogState != 34 || (key != -7 && key != 8 && key != -6)) {
            return;
        }
        if (mark(pageStart) == '?') {
            dialogArgs = (key == -6 ? 1 : 0) << 16 | (((dialogArgs >> 8 & 0xff) + 1) << 8) | (dialogArgs & 0xff);
            dialogState = 32;
        } else {
            showPage(pageStop + 1);
        }
    }

    /**
     * The dialog's tick: at 31 the dialog text becomes current (for prepareDialog's setParam), an
     * answer (32) is handed over as 33 for one tick, then the next page shows. True once closed.
     */
    public static boolean isDialogDone() {
        if (dialogState == 31) {
            setText(dialogText, dialogRaw);
        } else if (dialogState == 32) {
            dialogState = 33;
        } else if (dialogState == 33) {
            showPage(pageStop + 1);
        }
        return dialogState == 30;
    }

    /**
     * Draws the box (view width x dialogHeight, moved by dx, dy) and the page, text leftInset px
     * in, with a blinking arrow when more pages follow. False when nothing is shown yet.
     */
    public static boolean paintDialog(Graphics g, int ticks, int dx, int dy, int leftInset) {
        if (dialogState == 30 || dialogState == 31) {
            return false;
        }
        drawBox(g, colours[1], colours[2], dx, dy, viewW, dialogHeight, 2);
        char[] savedChars = textChars;
        int[] savedIndex = textIndex;
        setText(dialogText, dialogIndex);
        drawText(g, pageStart, dx + leftInset + 4, dy + 4, 0, (pageStop - pageStart) << 24 | dialogWrap, 0, 0);
        if (mark(pageStart) != '?' && pageStop < dialogRaw.length && (ticks & 4) != 0) {
            drawChar(g, '\u00b0', dx + viewW - 16, dy + dialogHeight - 16, 0, -1);
        }
        setText(savedChars, savedIndex);
        return true;
    }
}
