import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Images, raw resources, the record store, the save bit stream, music and angles.
 */
public class Util {
    /** Listener for the music player; GameCanvas registers itself here. */
    public static PlayerListener canvas;
    /** The paint's wrapped Graphics, kept by GameCanvas; drawing goes through MIDP's drawRegion. */
    public static DirectGraphics directGraphics;
    public static boolean musicLoop;
    public static int bitPos;
    private static byte[] bits;
    static Player music;

    /** Lets go of garbage; GameCanvas calls it after each menu set-up. */
    public static void collectGarbage() {
        System.gc();
    }

    /** Type 2 is a SpriteSheet from a PNG, type 4 the raw bytes. Null when missing. */
    public static Object loadResource(MIDlet midlet, String path, int type) {
        byte[] raw = Screen.read(path);
        if (raw == null || type == 4) {
            return raw;
        }
        return new SpriteSheet(Image.createImage(raw, 0, raw.length));
    }

    /** Sprite id is the image /res/<id>.png. */
    public static SpriteSheet loadSprite(int id, int flags) {
        return (SpriteSheet) loadResource(null, "/res/" + id + ".png", 2);
    }

    public static void releaseSprite(SpriteSheet sheet) {
        if (sheet != null) {
            sheet.frames[0] = null;
        }
    }

    /** Anchor as MIDP's; transform 2 mirrors the region left to right. */
    public static void drawRegion(Graphics g, SpriteSheet sheet, int x, int y, int anchor, int sx, int sy, int w, int h, int transform) {
        g.drawRegion(sheet.frames[0], sx, sy, w, h, transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    /** A numbered number file read as bytes, or null when there is none. */
    public static Resource openResource(int id) {
        byte[] data = Screen.loadBytes(id);
        return data == null ? null : new Resource(data);
    }

    public static int resourceSize(Resource resource) {
        return resource.data.length;
    }

    public static byte[] readBytes(Resource resource, int count) {
        byte[] out = new byte[count];
        System.arraycopy(resource.data, 0, out, 0, count);
        return out;
    }

    /** Fills the buffer from the stored record; leaves it as it is when nothing is stored. */
    public static void loadRecord(byte[] buffer) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] stored = store.getRecord(1);
                System.arraycopy(stored, 0, buffer, 0, Math.min(stored.length, buffer.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void saveRecord(byte[] buffer) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Bit stream over a byte array, most significant bit first; resets bitPos. */
    public static void setBitBuffer(byte[] buffer) {
        bits = buffer;
        bitPos = 0;
    }

    public static int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitPos++) {
            value = (value << 1) | ((bits[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
        }
        return value;
    }

    public static void writeBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--, bitPos++) {
            int mask = 0x80 >> (bitPos & 7);
            if (((value >> i) & 1) != 0) {
                bits[bitPos >> 3] |= mask;
            } else {
                bits[bitPos >> 3] &= ~mask;
            }
        }
    }

    /** Sound is saveFlags bit 4; turning it off stops the music. */
    public static void setSoundEnabled(boolean on) {
        if (on) {
            GameCore.saveFlags |= 4;
        } else {
            GameCore.saveFlags &= ~4;
            stopMusic();
        }
    }

    public static boolean isSoundEnabled() {
        return (GameCore.saveFlags & 4) != 0;
    }

    /** The options' sound item: flips the setting, then answers whether a track still plays. */
    public static boolean toggleSound() {
        setSoundEnabled(!isSoundEnabled());
        return music != null && music.getState() == Player.STARTED;
    }

    /** Plays a MIDI file, looping when musicLoop is set; nothing plays with sound off. */
    public static void playMusic(MIDlet midlet, String path) {
        if (!isSoundEnabled()) {
            return;
        }
        try {
            music = Manager.createPlayer(Util.class.getResourceAsStream(path), "audio/midi");
            music.addPlayerListener(canvas);
            if (musicLoop) {
                music.setLoopCount(-1);
            }
            music.start();
        } catch (Exception e) {
            music = null;
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    /** Puts a tile number into a layer's grid (Screen.layers holds short[rows][cols]). */
    public static void setTile(Object layer, int tx, int ty, int tile, int a, boolean b) {
        ((short[][]) layer)[ty][tx] = (short) tile;
    }

    /** 16.16 sine of an angle in 256ths of a circle. */
    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 128) * 65536);
    }

    public static int polarX(long radius, int angle) {
        return (int) ((radius * sin(angle + 64)) >> 16);
    }

    public static int polarY(long radius, int angle) {
        return (int) ((radius * sin(angle)) >> 16);
    }
}
