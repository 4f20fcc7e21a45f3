/*
 * Runs a J2ME game's top-level flow from static state: a table-driven menu and scene system,
 * staged level loading, the in-level update and paint loop, enemy spawning from map object
 * records, music requests, and a bit-packed save record with a checksummed header. tick() advances
 * gameState once per frame and paint() draws for the same state; in gameState 1, stepScene runs
 * mode 0 from tick, mode 1 from processPendingInput and mode 2 from paint. In gameState 9 the
 * level runs, and the pause scene is drawn over it while gameFlags bit 0x1 is set. Level loading
 * takes one stage per tick through advanceLoadPhase until beginPlay sets gameState 9. sceneTable,
 * colorPairs, actors and the sprite tables are null until loadTables runs, and saveData and
 * recordBuffer are null until loadRecords allocates them, so the order of these calls matters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameLogic {
    /**
     * Track id waiting for playPendingMusic to load; -1 means none has been requested.
     */
    public static int pendingMusic = -1;
    /**
     * Id of the track playPendingMusic last loaded, compared against pendingMusic to skip a
     * reload; -1 makes the next pending track always load.
     */
    private static int lastMusic = -1;
    /**
     * bit 0 (0x1): a music track is pending
     */
    private static int musicFlags = 0;
    /**
     * Index of the current scene: its 18 bytes start at sceneTable[sceneType * 18] and its two
     * ints at colorPairs[sceneType * 2]. A negative value makes stepScene return at once.
     */
    public static int sceneType;
    /**
     * Scene control bits: 0x1 enters the scene on the next update, 0x2 leaves to the scene's
     * default target, 0x4 leaves to entryState[0], 0x8 is set only during the entry-time hook
     * call, and 0x10 marks a confirmed selection. While any of the low three bits is set the scene
     * is not ready, so it takes no input and is not drawn.
     */
    public static int controlFlags;
    public static ImageFrame iconSprite;
    public static ImageFrame[] frameSprites;
    /**
     * Working state of the current scene, 15 ints created on entry. Slot 0 is the exit target, 2
     * holds scroll bits (0x8000 windowed list, 0x800 side arrows), 3 the header height, 5 the item
     * or scroll-position count, 8 the option-value count, 9 the visible rows, 10 the option-value
     * index, 11 the selection or first shown line, 12 and 13 the content x and y, and 14 the row
     * gap.
     */
    public static int[] entryState;
    /**
     * Each entry holds a text id in its low byte and, in its high byte, either a target scene or
     * an index into the option pairs at sceneTable 687.
     */
    public static short[] menuItems;
    /**
     * Holds 18 bytes per scene from offset 0, item lists at 432 + 15 * list index, and two-byte
     * option entries from 687.
     */
    public static byte[] sceneTable;
    /**
     * Two ints per scene: the background colour, then the item flag bits tested in stepScene.
     */
    public static int[] colorPairs;
    public static short[] spriteDefs;
    public static short[] tileIndexTable;
    public static short[] stripTable;
    public static short[] mapTable;
    public static int[] paletteA;
    public static int[] paletteB;
    public static int loadPhase;
    /**
     * Slot 0 holds the player and slots 1 to 16 hold the enemies, so loops over enemies add 1 to a
     * 0..15 index.
     */
    public static Sprite[] actors;
    public static ImageFrame[] preloadedSprites;
    /**
     * Eight image handles: 0 to 2 come from loadCoreSprites and survive level changes, while 3 to
     * 7 are freed by releaseTransientSprites. -1 marks an empty handle.
     */
    public static int[] loadedHandles;
    public static int[] statBuffer;
    /**
     * The five spawn arrays share one index per spawnable map object record. They are filled by
     * buildSpawnList mode 3 and later updated with the position an enemy had when it despawned.
     */
    public static short[] spawnX;
    public static short[] spawnY;
    /**
     * Per spawn point: bit 0x1 blocks spawning, 0x2 means an enemy is out, 0x4 means the point
     * lies in an active area this update, bits 8-15 hold the class, bits 16-23 the actor slot and
     * bits 24-31 the record kind.
     */
    public static int[] spawnFlags;
    public static int[] spawnFrameBases;
    public static int[] spawnCodes;
    /**
     * Bits: 0x1 paused with a scene overlay, 0x2 clear the whole screen on the next paint, 0x4
     * fill the view with clearColor instead of drawing the map, 0x8 timed mode running, 0x10 the
     * player was frozen by timed mode.
     */
    public static int gameFlags;
    /**
     * States read by tick: 0 start a level, 1 scenes, 2 loading, 3 save and return to scene 3, 4
     * leave the level, 5 go to scene 6, 7 load the target level, 8 reload the slot, 9 play, 10
     * level end.
     */
    public static int gameState;
    /**
     * Per-frame draw entries: actor slot in the top byte, 0 for the player or 1 for an enemy in
     * bits 16-23, and a depth key in the low 16 bits.
     */
    public static int[] drawQueue;
    public static int drawCount;
    public static String[] textLines;
    public static int targetLevel;
    public static Player player;
    public static int clearColor;
    public static int frameCounter;
    public static int delayCounter;
    public static int stepCounter;
    /**
     * First load phase counted by the loading bar: 0 for a fresh start, 2 when tick restarts
     * loading from phase 1 for a level change.
     */
    public static int loadBase;
    public static byte[] saveSource;
    /**
     * Working copy of one save slot, saveLength bytes, moved to and from recordBuffer by
     * transferSlot.
     */
    public static byte[] saveData;
    /**
     * Storage image: a 13-byte header area (magic, two settings, checksum, then the best value at
     * byte 9) followed by the slot bytes.
     */
    public static byte[] recordBuffer;
    public static int saveLength;
    public static int recordSize;
    public static int saveSlot;
    /**
     * Byte offsets inside a slot where the cue, entity and level bit fields start, computed by
     * loadRecords after the fixed 129 bytes and the object bits.
     */
    public static int cueBitsOffset;
    public static int entityBitsOffset;
    public static int levelBitsOffset;
    public static int levelCount;
    public static int cueBitCount;
    public static int objectBitCount;
    public static int entityBitCount;
    /**
     * First settings byte of the storage header. Bit 0x2 is set once a level has been started and
     * steers scene 3's continue item.
     */
    public static int saveFlags;
    public static int styleEntry;
    public static String statusText;
    public static boolean isDirty;
    public static boolean hasBonus;
    public static boolean isPaused;
    /**
     * When not -1, resetProgress starts the new game at this level instead of the default.
     */
    public static int resumeLevel;

    // Request the given music track; flag 0x2 skips restarting the same track, flag 0x4 forgets the last one.
    public static boolean requestMusic(int track, int flags) {
        // -1 is the table's "no track" byte, so scenes without a track request nothing.
        if (track == -1) {
            return false;
        }
        // Only records the request; loading happens in playPendingMusic.
        pendingMusic = track;
        musicFlags |= 0x1;
        // Set on every request, so a later request without 0x2 lets the same track restart again.
        Resources.skipRepeatLoad = (flags & 0x2) != 0;
        if ((flags & 0x4) != 0) {
            lastMusic = -1;
        }
        return true;
    }

    // Play the pending track, unless it is already playing and repeats are skipped.
    public static boolean playPendingMusic() {
        // The pending bit stays set when the request is skipped because the same track is already
        // loaded, so a later request with different flags can still load it.
        if ((musicFlags & 0x1) != 0 && pendingMusic != -1 && !(Resources.skipRepeatLoad && pendingMusic == lastMusic)) {
            musicFlags &= ~0x1;
            lastMusic = pendingMusic;
            // The old track is released before the new one loads so it is not held alongside it.
            Resources.releaseLevel();
            // Track names are "/m" plus the decimal id. For example, track 12 loads "/m12".
            StringBuffer sb = new StringBuffer(4);
            sb.append("/m");
            sb.append(lastMusic);
            Resources.loadPack(GameCanvas.app, sb.toString());
            System.gc();
            // Returns true only when a pack load was issued.
            return true;
        }
        return false;
    }

    /**
     * Clears both ids and the pending bit, so the next request loads its track even if it asks to
     * skip repeats.
     */
    public static void resetMusic() {
        Resources.releaseLevel();
        Resources.skipRepeatLoad = false;
        lastMusic = -1;
        pendingMusic = -1;
        musicFlags &= ~0x1;
    }

    // Menu/scene screen: mode 0 updates, mode 1 handles input, mode 2 draws.
    public static void stepScene(int mode, Graphics g, int offX, int offY) {
        // sceneBase is computed before the negative check; it is only used after that check
        // passes.
        int sceneBase = sceneType * 18;
        // Ready means no enter or leave bit is set, so input and drawing see a fully built
        // entryState.
        boolean ready = (controlFlags & 0x7) == 0;
        if (sceneType < 0) {
            return;
        }
        // The usable area is the view minus the inset on both sides. For example, a 208-pixel view
        // with offY 36 leaves 136 pixels.
        int areaW = LevelMap.viewWidth - 2 * offX;
        int areaH = LevelMap.viewHeight - 2 * offY;
        int itemFlags = colorPairs[sceneType * 2 + 1];
        int keyFlags = sceneTable[2 + sceneBase];
        int h = LevelMap.lineHeight(0xFFFFFF);
        if ((itemFlags & 0x10) != 0) {
            // Round the area height up to whole text lines
            areaH = (areaH + h - 1) / h * h;
            // Rounding up can pass the view height, so it is capped. For example, h 12 and areaH
            // 136 become 144, which stays unless the view is shorter.
            if (areaH > LevelMap.viewHeight) {
                areaH = LevelMap.viewHeight;
            }
        }

        if (mode == 0) {
            // Entry branch: builds entryState from the scene's table row, then clears bit 0x1 at
            // the end.
            if ((controlFlags & 0x1) != 0) {
                stepCounter = 0;
                entryState = new int[15];
                // Scene numbers above 18 reserve no space below the content; the others reserve 10
                // pixels.
                entryState[4] = sceneType > 18 ? 0 : 10;
                entryState[0] = sceneTable[0 + sceneBase];
                entryState[6] = sceneTable[14 + sceneBase];
                entryState[7] = sceneTable[15 + sceneBase];
                // Requests a redraw: mode 2 draws only while this bit or 0x400000 is set, and
                // clears this bit each time it draws.
                GameCanvas.stateFlags |= 0x800000;
                if ((itemFlags & 0x1) != 0 && sceneTable[5 + sceneBase] != -1) {
                    // With item flag 0x4000 the table byte names a png file by its character
                    // value; otherwise the byte is a frame id.
                    if ((itemFlags & 0x4000) != 0) {
                        frameSprites[0] = (ImageFrame) Resources.loadFile(GameCanvas.app,
                                new StringBuffer().append("/").append((char) (sceneTable[5 + sceneBase] & 0xff)).append(".png")
                                .toString(), 2);
                    } else {
                        frameSprites[0] = Resources.loadFrame(sceneTable[5 + sceneBase] & 0xff, 0);
                    }
                    // Bit 0 of byte 6 makes the image height the header height, so text starts
                    // below the image; otherwise the image is drawn over the content area.
                    entryState[13] = entryState[3] = (sceneTable[6 + sceneBase] & 1) == 0 ? 0
                            : frameSprites[0].images[0].getHeight();
                } else if (sceneTable[3 + sceneBase] != -1) {
                    entryState[3] = h;
                }
                if (sceneTable[8 + sceneBase] != -1) {
                    requestMusic(sceneTable[8 + sceneBase], 0);
                }
                if (sceneTable[9 + sceneBase] != -1) {
                    // Scene text blocks are numbered from 36, so table byte 3 loads block 39.
                    LevelMap.loadText(36 + (sceneTable[9 + sceneBase] & 0xff));
                    textLines = LevelMap.text;
                }
                if (textLines != null) {
                    // Bit 0x8 is set only around this call, which lets handleAction tell the
                    // entry-time call (with 0x9) apart from the one after layout.
                    controlFlags |= 0x8;
                    if ((itemFlags & 0x200) != 0) {
                        handleAction(mode, ready);
                    }
                    controlFlags &= ~0x8;
                    if ((itemFlags & 0xc) != 0) {
                        // Item list: count byte, then low bytes, then high bytes
                        int pos = 432 + (sceneTable[13 + sceneBase] & 0xff) * 15;
                        menuItems = new short[sceneTable[pos + 0]];
                        int idx = 0;
                        pos++;
                        while (idx < menuItems.length) {
                            // For example, low byte 5 and high byte 2 give 0x0205: text 5 with
                            // target or option index 2.
                            menuItems[idx] = (short) (sceneTable[pos + menuItems.length] << 8 | sceneTable[pos]);
                            idx++;
                            pos++;
                        }
                        entryState[14] = 2;
                        // A single selectable item, or flag 0x10000, is centred; selectable lists
                        // leave 8 pixels plus the gap for the highlight; other lists start at the
                        // inset.
                        if (menuItems.length == 1 && (itemFlags & 0x4) != 0 || (itemFlags & 0x10000) != 0) {
                            entryState[12] = offX + (areaW >> 1);
                        } else if ((itemFlags & 0x4) != 0) {
                            entryState[12] = offX + entryState[6] + 8 + sceneTable[16 + sceneBase];
                        } else {
                            entryState[12] = offX + entryState[6];
                        }
                        entryState[5] = entryState[9] = menuItems.length;
                        int rowH = h;
                        entryState[13] = entryState[3];
                        // Full list height is rows times h plus gaps between rows. For example, 5
                        // items with h 12 and gap 2 need 60 + 8 = 68 pixels.
                        int listH = rowH * entryState[5] + entryState[14] * (entryState[5] - 1);
                        int freeH = areaH - entryState[3] - entryState[4] - 2 * entryState[7];
                        if (listH > freeH) {
                            // Too many items: show a scrolling window with arrows
                            entryState[2] |= 0x8000;
                            int arrowH = 16;
                            // Visible rows fit in the free height minus 16 for the arrows. For
                            // example, freeH 60 with h 12 and gap 2 gives 44 / 14 = 3 rows.
                            entryState[9] = (freeH - arrowH) / (rowH + entryState[14]);
                            listH = arrowH + (rowH * entryState[9] + entryState[14] * (entryState[9] - 1));
                            // Shifts the list down 8 so the up arrow drawn at entryState[13] - 8
                            // stays clear of the header.
                            entryState[13] += 8;
                        }
                        // Centres the list in whatever free height is left, below the top padding.
                        entryState[13] += entryState[7] + (freeH - listH >> 1);
                        if ((itemFlags & 0x8) != 0) {
                            // The second byte of the selected item's option pair is its value
                            // count, used to wrap left and right presses.
                            entryState[8] = sceneTable[687 + (menuItems[entryState[11]] >> 8) * 2 + 1];
                        }
                    } else if ((itemFlags & 0x30) != 0) {
                        // With a null Graphics the call is used only for its return value, the
                        // number of lines the text block wraps to at the padded width.
                        entryState[5] = LevelMap.drawText(null, sceneTable[10 + sceneBase], 0, 0, 11,
                                (sceneTable[11 + sceneBase] & 0xff) << 24 | areaW - entryState[6] * 2, 0, 0xFFFFFF);
                        int freeH = areaH - entryState[3] - entryState[4] - 2 * entryState[7];
                        if ((itemFlags & 0x10) != 0) {
                            // Paged text shows as many whole lines as fit, capped by table byte 11
                            // when that byte is positive.
                            entryState[9] = freeH / h;
                            if (entryState[9] > sceneTable[11 + sceneBase] && sceneTable[11 + sceneBase] > 0) {
                                entryState[9] = sceneTable[11 + sceneBase];
                            }
                            entryState[13] = entryState[3] + entryState[7];
                            // When the text fills the window, the count becomes the number of
                            // scroll positions, lines minus rows plus one; for example 10 lines in
                            // 4 rows give 7. Bit 0x8000 makes the selection stop at both ends, and
                            // 0x800 shows the side arrows.
                            if (entryState[5] >= entryState[9]) {
                                entryState[5] -= entryState[9] - 1;
                                entryState[2] |= 0x8800;
                                entryState[13] += freeH - entryState[9] * h >> 1;
                            } else {
                                entryState[13] += freeH - entryState[5] * h >> 1;
                                entryState[5] = 0;
                            }
                        } else {
                            // Scrolling text draws two rows more than fit so partial lines at both
                            // edges are covered, and it starts at the bottom of the area.
                            entryState[9] = (freeH + h - 1) / h + 2;
                            entryState[13] = areaH;
                        }
                        entryState[12] = offX + (areaW >> 1);
                    } else if ((itemFlags & 0x40) != 0) {
                        // For paged text, entryState[12] is the index of the first line of the
                        // current page.
                        entryState[12] = 0;
                        entryState[13] = 0;
                    }
                }
                if ((itemFlags & 0x208) != 0) {
                    // Runs the scene hook once the layout values exist, for scenes that need them.
                    handleAction(mode, ready);
                }
                // Clearing the enter bit makes the scene ready, so input and drawing begin on the
                // next calls.
                controlFlags &= ~0x1;
            } else if ((controlFlags & 0x6) != 0) {
                // Leave the scene: bit 2 goes to the selected target, bit 1 to the default one
                if ((itemFlags & 0x200) != 0) {
                    handleAction(mode, ready);
                }
                // Drops the confirm bit before the scene changes, so the next scene does not see
                // it.
                controlFlags &= ~0x10;
                int prevScene = sceneType;
                sceneType = (controlFlags & 0x4) != 0 ? entryState[0] : sceneTable[1 + sceneBase];
                // From menu scenes below 18, a negative target sets GameCanvas bit 0x100 and
                // target 18 sets gameState 0, which starts a level on the next tick.
                if (prevScene < 18) {
                    if (sceneType < 0) {
                        GameCanvas.stateFlags |= 0x100;
                    } else if (sceneType == 18) {
                        gameState = 0;
                    }
                } else if (sceneType <= 18) {
                    togglePause();
                    if (prevScene == 23) {
                        gameState = 3;
                    }
                    if (prevScene == 22) {
                        gameState = 4;
                    }
                }
                // Every frame sprite slot is freed, including empty ones.
                for (int i = 0; i < frameSprites.length; i++) {
                    Resources.freeFrame(frameSprites[i]);
                    frameSprites[i] = null;
                }
                // Text is released only when this scene loaded its own block.
                if (sceneTable[9 + sceneBase] != -1) {
                    LevelMap.setText(null);
                    textLines = null;
                }
                entryState = null;
                menuItems = null;
                // Setting only the enter bit makes the next update build the new sceneType; a
                // negative sceneType makes stepScene do nothing.
                controlFlags = 1;
            } else {
                // Bit 0x40000 is cleared only when the request is accepted; a scene whose track
                // byte is -1 leaves it set. Flag 0x4 forgets the last track, so the track loads
                // again.
                if ((GameCanvas.stateFlags & 0x40000) != 0 && requestMusic(sceneTable[8 + sceneBase], 4)) {
                    GameCanvas.stateFlags &= ~0x40000;
                }
                // Auto-advancing scenes leave to entryState[0] once the step count reaches table
                // byte 7, read unsigned.
                if ((itemFlags & 0x80) != 0 && stepCounter >= (sceneTable[7 + sceneBase] & 0xff)) {
                    controlFlags |= 0x4;
                }
            }
            // Counts every update, including the entry and exit updates.
            stepCounter++;
        } else if (mode == 1 && ready) {
            if (LevelMap.keyAction != 0) {
                // Any key press asks for a redraw.
                GameCanvas.stateFlags |= 0x800000;
            }
            if (LevelMap.keyAction == 2 && (itemFlags & 0x1c) != 0) {
                // Moving back wraps to the last entry unless bit 0x8000 holds it at 0. For
                // example, 5 entries at 0 go to 4.
                entryState[11]--;
                if (entryState[11] < 0) {
                    entryState[11] = (entryState[2] & 0x8000) == 0 ? entryState[5] - 1 : 0;
                }
            } else if (LevelMap.keyAction == 4 && (itemFlags & 0x1c) != 0) {
                // Moving forward wraps to 0 unless bit 0x8000 holds it at the last entry.
                entryState[11]++;
                if (entryState[11] >= entryState[5]) {
                    entryState[11] = (entryState[2] & 0x8000) == 0 ? 0 : entryState[5] - 1;
                }
            }
            if (LevelMap.keyAction == 8 && (itemFlags & 0x8) != 0) {
                // Option values cycle within the selected item's count in both directions.
                entryState[10]--;
                if (entryState[10] < 0) {
                    entryState[10] = entryState[8] - 1;
                }
            } else if (LevelMap.keyAction == 16 && (itemFlags & 0x8) != 0) {
                entryState[10]++;
                if (entryState[10] >= entryState[8]) {
                    entryState[10] = 0;
                }
            } else if (LevelMap.keyAction != 1 && LevelMap.keyCode != Canvas.KEY_NUM5 && LevelMap.keyCode != -7) {
                if ((keyFlags & 0xe) != 0 && (LevelMap.keyCode == -6 || LevelMap.keyCode == Canvas.KEY_STAR)) {
                    GameCanvas.stateFlags |= 0x800000;
                    if ((keyFlags & 0x8) != 0) {
                        controlFlags |= 0x4;
                    } else {
                        controlFlags |= 0x2;
                    }
                }
            } else {
                // Confirm the selection
                GameCanvas.stateFlags |= 0x800000;
                // In a selection list the chosen item's high byte becomes the target, and 0x14
                // leaves while marking the choice as confirmed.
                if ((itemFlags & 0x4) != 0) {
                    entryState[0] = (menuItems[entryState[11]] >> 8) & 0xff;
                    controlFlags |= 0x14;
                } else if ((keyFlags & 0x1) != 0) {
                    controlFlags |= 0x14;
                }
            }
            if ((itemFlags & 0x208) != 0) {
                if (menuItems != null && (itemFlags & 0x8) != 0) {
                    // Refreshes the option count for the newly selected item so wrapping uses its
                    // own count.
                    entryState[8] = sceneTable[687 + (menuItems[entryState[11]] >> 8) * 2 + 1];
                }
                handleAction(mode, ready);
            }
        } else if (mode == 2 && ready && (GameCanvas.stateFlags & 0xc00000) != 0) {
            // The redraw request is consumed here; the scene stays on screen until a new request.
            GameCanvas.stateFlags &= ~0x800000;
            if ((itemFlags & 0x2000) != 0) {
                LevelMap.fillGradient(g, offX, offY, areaW, areaH, 0x832052, 0xFF7B10, 13);
            } else if ((itemFlags & 0x1000) != 0) {
                // Draws a one-pixel border by filling the area, then filling the area inset by one
                // with the scene colour.
                g.setColor(0xFFFFFF);
                g.fillRect(LevelMap.viewX + offX, LevelMap.viewY + offY, areaW, areaH);
                g.setColor(colorPairs[sceneType * 2 + 0]);
                g.fillRect(LevelMap.viewX + offX + 1, LevelMap.viewY + offY + 1, areaW - 2, areaH - 2);
            } else {
                g.setColor(colorPairs[sceneType * 2 + 0]);
                g.fillRect(LevelMap.viewX + offX, LevelMap.viewY + offY, areaW, areaH);
            }
            // Makes later drawText calls use this scene's lines.
            LevelMap.setText(textLines);
            if (frameSprites[0] != null) {
                // Alignment comes from table byte 6, the same byte whose bit 0 chose the header
                // height.
                drawAligned(g, frameSprites[0], 0, 0, sceneTable[6 + sceneBase], offX, offY);
            }
            if (textLines != null) {
                byte title = sceneTable[3 + sceneBase];
                if (title != -1) {
                    // Flag 0x20000 drops the title bar fill and keeps only the title text.
                    if ((itemFlags & 0x20000) == 0) {
                        g.setColor(0x880000);
                        g.fillRect(LevelMap.viewX + offX, LevelMap.viewY + offY, areaW, h);
                    }
                    LevelMap.drawText(g, title & 0xff, areaW >> 1, offX, 11, 0x1000000 | areaW, 0, 0xFFFFFF);
                }
                int itemX = entryState[12];
                int itemY = offY + entryState[13];
                if (menuItems != null) {
                    byte gap = sceneTable[16 + sceneBase];
                    int first;
                    // Keeps the selection on the last visible row. For example, with 3 rows and
                    // selection 4, rows 2 to 4 are shown.
                    if (entryState[11] < entryState[9]) {
                        first = 0;
                    } else {
                        first = entryState[11] - entryState[9] + 1;
                    }
                    int k = first;
                    for (int i = 0; i < entryState[9] && k < menuItems.length; k++, i++) {
                        // The highlight bar is drawn only in selection lists with more than one
                        // item.
                        if (k == entryState[11] && (itemFlags & 0x4) != 0 && menuItems.length > 1) {
                            g.setColor(0xFF0000);
                            g.fillRect(LevelMap.viewX + offX + 2, LevelMap.viewY + itemY - 1, areaW - 4, h + 2);
                        }
                        if ((itemFlags & 0x8) != 0) {
                            // Centres label plus value; the selected row also reserves room for
                            // two arrows, 2 * (gap + 8).
                            itemX = offX + (areaW - (k != entryState[11] ? 0 : 2 * (gap + 8))
                                    - LevelMap.textWidth(0xFFFFFF, menuItems[k] & 0xFF)
                                    - LevelMap.textWidth(0xFFFFFF, sceneTable[687 + (menuItems[k] >> 8) * 2 + 0 + entryState[10]]) >> 1);
                        }
                        // Anchor 11 centres a single non-option item or a flag 0x10000 list; other
                        // items are placed at their left edge.
                        int textEnd = LevelMap.drawText(g, menuItems[k] & 0xFF, itemX, itemY,
                                0x10000 | (menuItems.length == 1 && (itemFlags & 0x8) == 0 || (itemFlags & 0x10000) != 0 ? 11 : 0),
                                0, 0, 0xFFFFFF);
                        if (k == entryState[11] && (itemFlags & 0x8) != 0) {
                            // Selected option value between two arrow symbols
                            int valueX = gap + LevelMap.drawSymbol(g, '\u00b3', textEnd, itemY + (h - 8 >> 1), 0xFFFFFF, -1);
                            LevelMap.drawSymbol(g, '\u00b1',
                                    gap + LevelMap.drawText(g, sceneTable[687 + (menuItems[k] >> 8) * 2 + 0 + entryState[10]],
                                    valueX, itemY, 0x10000, 0, 0, 0xFFFFFF), itemY + (h - 8 >> 1), 0xFFFFFF, -1);
                        }
                        // Each row advances by the line height plus the row gap.
                        itemY += h + entryState[14];
                    }
                    // Scroll arrows appear only when the list is windowed: up when rows above are
                    // hidden, down while the selection is not the last item.
                    if (entryState[9] != menuItems.length) {
                        if (first > 0) {
                            LevelMap.drawSymbol(g, '\u00b2', offX, offY + entryState[13] - 8, 0xFFFFFF, areaW);
                        }
                        if (entryState[11] < menuItems.length - 1) {
                            LevelMap.drawSymbol(g, '\u00b0', offX, itemY, 0xFFFFFF, areaW);
                        }
                    }
                } else if ((itemFlags & 0x10) != 0) {
                    int rows;
                    // The shown rows are the smaller of the fitted rows and table byte 11.
                    if (entryState[9] < sceneTable[11 + sceneBase]) {
                        rows = entryState[9];
                    } else {
                        rows = sceneTable[11 + sceneBase];
                    }
                    // The top byte is 0xFF, rows go in bits 16-23 and the width in the low bits.
                    // For example, 4 rows and width 160 pack to 0xFF0400A0.
                    LevelMap.drawText(g, sceneTable[10 + sceneBase], itemX, itemY, 11,
                            0xFF000000 | (rows & 0xff) << 16 | areaW - entryState[6] * 2, entryState[11], 0xFFFFFF);
                } else if ((itemFlags & 0x20) != 0) {
                    // Scrolling text, one pixel per frame
                    entryState[13]--;
                    // Once a full line has scrolled past the top, y steps back by h and the first
                    // shown line advances. For example, with h 12, y goes from -13 to -1; after
                    // the last line the scene leaves.
                    if (entryState[13] < -h) {
                        entryState[13] += h;
                        entryState[11]++;
                        if (entryState[11] >= entryState[5]) {
                            controlFlags |= 0x2;
                        }
                    }
                    // Draws entryState[9] rows starting at line entryState[11].
                    LevelMap.drawText(g, 0, offX + (areaW >> 1), entryState[13], 11, entryState[9] << 16 | areaW, entryState[11], 0xFFFFFF);
                } else if ((itemFlags & 0x40) != 0) {
                    // Paged text; pages end at lines starting with '$'
                    int first = entryState[12];
                    // The page start is clamped to the text, and running past its end leaves the
                    // scene.
                    if (first < 0) {
                        first = 0;
                    } else if (first >= LevelMap.text.length) {
                        first = LevelMap.text.length - 1;
                        controlFlags |= 0x2;
                    }
                    int idx = first;
                    int lines = 0;
                    // Counts the lines up to the next '$' line; null and empty lines count as part
                    // of the page.
                    while (first < LevelMap.text.length && (LevelMap.text[first] == null || LevelMap.text[first].length() == 0 || LevelMap.text[first].charAt(0) != '$')) {
                        first++;
                        lines++;
                    }
                    // Every 20 updates the page moves to the line after the '$' marker.
                    if (stepCounter != 0 && stepCounter % 20 == 0) {
                        entryState[12] = first + 1;
                    }
                    // Centres the page vertically. For example, areaH 200, h 12 and 5 lines give y
                    // (200 - 60) >> 1 = 70.
                    LevelMap.drawText(g, idx, offX + (areaW >> 1),
                            areaH - h * LevelMap.drawText(null, idx, 0, 0, 11, lines << 24 | areaW, 0, 0xFFFFFF) >> 1, 11,
                            lines << 24 | areaW, 0, 0xFFFFFF);
                    // Keeps the scene redrawing each frame, since page changes come from the
                    // update counter and not from keys.
                    GameCanvas.stateFlags |= 0x800000;
                }
                if ((itemFlags & 0x400) != 0) {
                    // Flag 0x400 leaves to entryState[0] after the first draw, since the leave bit
                    // stops the scene from being ready.
                    controlFlags |= 0x4;
                }
                // Side arrows for paged text sit at the right edge: up while lines are hidden
                // above, down while scroll positions remain.
                if ((entryState[2] & 0x800) != 0) {
                    if (entryState[11] > 0) {
                        LevelMap.drawSymbol(g, '\u00b2', offX + areaW - 8, offY + entryState[3], 0xFFFFFF, -1);
                    }
                    if (entryState[11] < entryState[5] - 1) {
                        LevelMap.drawSymbol(g, '\u00b0', offX + areaW - 8,
                                offY + entryState[3] + areaH - 8 - entryState[4], 0xFFFFFF, -1);
                    }
                }
            }
            if ((itemFlags & 0x100) != 0) {
                // Soft key icons
                int iconY = LevelMap.viewY + LevelMap.viewHeight - 10 - 1;
                if ((keyFlags & 0x1) != 0) {
                    Resources.drawRegion(g, iconSprite, LevelMap.viewX + LevelMap.viewWidth - 10, iconY, 20, 0, 0, 10, 10, 0);
                }
                // The left icon comes from two different regions, depending on whether key bits
                // 0xc or only 0x2 allow leaving.
                if ((keyFlags & 0xc) != 0) {
                    Resources.drawRegion(g, iconSprite, LevelMap.viewX, iconY, 20, 40, 0, 10, 10, 0);
                } else if ((keyFlags & 0x2) != 0) {
                    Resources.drawRegion(g, iconSprite, LevelMap.viewX, iconY, 20, 10, 0, 10, 10, 0);
                }
            }
            if ((itemFlags & 0x200) != 0) {
                handleAction(mode, ready);
            }
        }
    }

    // Scene-specific hooks called from stepScene.
    public static boolean handleAction(int mode, boolean ready) {
        // The mask 0x9 matches only the entry-time call, so the three application properties fill
        // text arguments once.
        if (sceneType == 7 && !ready && mode == 0 && (controlFlags & 0x9) == 0x9) {
            String value = GameCanvas.app.getAppProperty("MIDlet-Name");
            LevelMap.setTextArg(0, 0, 0, value.toCharArray(), 0, value.length());
            String version = GameCanvas.app.getAppProperty("MIDlet-Version");
            LevelMap.setTextArg(0, 0, 0, version.toCharArray(), 0, version.length());
            String vendor = GameCanvas.app.getAppProperty("MIDlet-Vendor");
            LevelMap.setTextArg(0, 0, 0, vendor.toCharArray(), 0, vendor.length());
        } else if (sceneType == 2 && !ready && mode == 0 && (controlFlags & 0x1) != 0) {
            if ((saveFlags & 0x1) != 0) {
                entryState[0] = 16;
            } else {
                entryState[0] = 16;
            }
        } else if (sceneType == 16 && !ready && mode == 0 && (controlFlags & 0x4) != 0) {
            // On leaving scene 16 the setting is turned on only when the scene was left without a
            // confirm, then a repaint is forced.
            Resources.applySetting((controlFlags & 0x10) == 0);
            GameCanvas.requestRepaint(true);
        } else if (sceneType == 3 && !ready && mode == 0 && (controlFlags & 0x4) != 0) {
            // Item 3 leads to scene 9 when saveFlags bit 1 is set, otherwise to scene 13.
            if ((menuItems[entryState[11]] & 0xFF) == 3) {
                if ((saveFlags & 0x1) != 0) {
                    // Also clears saveFlags bit 0x1 when this item is chosen.
                    saveFlags &= ~0x1;
                }
                entryState[0] = (saveFlags & 0x2) != 0 ? 9 : 13;
            }
        } else if (sceneType == 9 && !ready && mode == 0 && (controlFlags & 0x4) != 0) {
            // Item 10 clears bit 0 of the slot's first byte, which resetProgress sets and scene 13
            // tests, and then writes the slot.
            if ((menuItems[entryState[11]] & 0xFF) == 10) {
                saveData[0] &= ~0x1;
                saveSlotData();
            }
        } else if (sceneType == 13 && !ready && mode == 0 && (controlFlags & 0x4) != 0) {
            // Bit 0 of slot 0's first stored byte tells an empty slot, which gets fresh progress,
            // from one that is loaded.
            if ((readSlotBits(0, 0, 8) & 0x1) == 0) {
                saveFlags &= ~0x2;
                resetProgress();
                saveSlotData();
            } else {
                loadSlot();
            }
        } else if (sceneType == 17 && !ready && mode == 0 && (controlFlags & 0x1) != 0) {
            // Passes the current value, the short at saveData byte 2, as a text argument.
            LevelMap.setTextArg(0, 0, LevelMap.readShort(saveData, 2), null, 0, 0);
        } else if (sceneType == 6 && !ready && mode == 0 && (controlFlags & 0x1) != 0) {
            // Passes the best value stored at recordBuffer byte 9 as a text argument.
            LevelMap.setTextArg(0, 0, LevelMap.readInt(recordBuffer, 9), null, 0, 0);
        } else if (sceneType == 5 || sceneType == 21) {
            int itemId = menuItems[entryState[11]] & 0xFF;
            if (ready && mode == 1) {
                // Input applies value 1 as on. Turning item 3 off in scene 5 re-requests the
                // scene's track.
                boolean enabled = Resources.applySetting(entryState[10] == 1);
                if (sceneType == 5 && itemId == 3 && !enabled) {
                    requestMusic(sceneTable[8 + sceneType * 18], 4);
                }
            } else if (!ready && mode == 0 && (controlFlags & 0x1) != 0 && itemId == 3) {
                // On entry, item 3's shown value is taken from the current setting.
                entryState[10] = Resources.isSettingOn() ? 1 : 0;
            }
        }
        // Always returns false.
        return false;
    }

    // Draw the first image of a frame aligned inside the view inset by offX/offY (bit1 right, bit2 bottom, 0xa/0x5 center).
    public static void drawAligned(Graphics g, ImageFrame s, int ox, int oy, int align, int offX, int offY) {
        // Offsets apply only to aligned axes; an unaligned axis starts at the view's top-left plus
        // ox or oy with no inset.
        int areaW = LevelMap.viewWidth - 2 * offX;
        int areaH = LevelMap.viewHeight - 2 * offY;
        int x = ox + LevelMap.viewX;
        int y = oy + LevelMap.viewY;
        if ((align & 0xa) == 0xa) {
            // For example, areaW 176 and a 100-pixel image give offX + 38.
            x += offX + (areaW - s.images[0].getWidth() >> 1);
        } else {
            if ((align & 0x2) != 0) {
                x += offX + (areaW - s.images[0].getWidth());
            }
        }
        if ((align & 0x5) == 0x5) {
            y += offY + (areaH - s.images[0].getHeight() >> 1);
        } else {
            if ((align & 0x4) != 0) {
                y += offY + areaH - s.images[0].getHeight();
            }
        }
        // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left corner.
        g.drawImage(s.images[0], x, y, 0x14);
    }

    /**
     * Loads the shared tables and creates the 17 actors; scenes and level loading depend on them.
     */
    public static void loadTables() {
        LevelMap.prepareTables(30);
        spriteDefs = LevelMap.loadShorts(56);
        tileIndexTable = LevelMap.loadShorts(61);
        stripTable = LevelMap.loadShorts(54);
        mapTable = LevelMap.loadShorts(59);
        paletteA = LevelMap.loadInts(55);
        paletteB = LevelMap.loadInts(60);
        sceneTable = LevelMap.loadBytes(57);
        colorPairs = LevelMap.loadInts(58);
        preloadedSprites = new ImageFrame[2];
        loadedHandles = new int[8];
        statBuffer = new int[5];
        actors = new Sprite[17];
        actors[0] = new Player();
        for (int i = 0; i < 16; i++) {
            actors[1 + i] = new Enemy(1 + i);
        }
        // -1 marks each handle as empty so buildSpawnList loads an image only once per handle.
        for (int i = 0; i < loadedHandles.length; i++) {
            loadedHandles[i] = -1;
        }
    }

    public static void unloadTables() {
        spriteDefs = null;
        tileIndexTable = null;
        stripTable = null;
        mapTable = null;
        paletteA = null;
        paletteB = null;
        sceneTable = null;
        colorPairs = null;
        // Runs before actors and loadedHandles are nulled, because it resets enemies and frees
        // handles 3 to 7.
        releaseTransientSprites();
        if (loadedHandles != null) {
            for (int i = 0; i < loadedHandles.length; i++) {
                // Every handle is passed to freeImage, empty ones included.
                LevelMap.freeImage(loadedHandles[i], 3);
                loadedHandles[i] = -1;
            }
        }
        if (preloadedSprites != null) {
            for (int i = 0; i < preloadedSprites.length; i++) {
                Resources.freeFrame(preloadedSprites[i]);
                preloadedSprites[i] = null;
            }
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
        }
        actors = null;
        statBuffer = null;
        loadedHandles = null;
        preloadedSprites = null;
        LevelMap.releaseTables();
    }

    // Runs one loading stage per frame.
    public static void advanceLoadPhase() {
        // A fresh start runs phases 0 to 4; a level change starts at 1 and keeps the core sprites.
        // Phase 1 must precede 3 because it sizes the spawn arrays, and phase 4 switches to play.
        switch (loadPhase) {
            case 0:
                loadCoreSprites();
                setupPlayer();
                break;
            case 1:
                loadMapView();
                allocateSpawnArrays();
                break;
            case 2:
                buildSpawnList(2);
                break;
            case 3:
                buildSpawnList(3);
                break;
            case 4:
                beginPlay();
                break;
            default:
                break;
        }
        // Keeps counting past 4; later values do nothing and the loading bar caps its fill.
        loadPhase++;
    }

    public static void loadCoreSprites() {
        preloadedSprites[0] = Resources.loadFrame(0x16, 0);
        preloadedSprites[1] = Resources.loadFrame(18, 0);
        // Handles 0 to 2 come from the first three spriteDefs pairs, whose even entries are image
        // ids. For example, i 2 reads spriteDefs[4], with -1 as flags.
        for (int i = 0, def = 0; i < 3; i++, def += 2) {
            loadedHandles[i] = LevelMap.loadImage(spriteDefs[def + 0], -1, 3);
        }
    }

    /**
     * Frees what loadCoreSprites loaded. endLevel calls it, but level changes through states 7 and
     * 8 do not.
     */
    public static void unloadCoreSprites() {
        Resources.freeFrame(preloadedSprites[0]);
        Resources.freeFrame(preloadedSprites[1]);
        for (int i = 0; i < 3; i++) {
            LevelMap.freeImage(loadedHandles[i], 3);
            loadedHandles[i] = -1;
        }
    }

    public static void releaseTransientSprites() {
        // Handles 0 to 2 stay loaded. Enemies are reset but the player in slot 0 is not, and the
        // spawn arrays are dropped.
        for (int i = 3; i < loadedHandles.length; i++) {
            LevelMap.freeImage(loadedHandles[i], 3);
            loadedHandles[i] = -1;
        }
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].reset(true);
            }
        }
        spawnFlags = null;
        spawnFrameBases = null;
        spawnCodes = null;
        spawnX = null;
        spawnY = null;
    }

    // Walks the map's object records: mode 2 preloads their images, mode 3 fills the spawn arrays.
    public static void buildSpawnList(int mode) {
        int found = 0;
        int code = -1;
        int classId = -1;
        int recordKind = -1; // 1: enemy record, 2: map object record
        short defIdx = -1;
        short defFlags = -1;
        int tmpCost = 0;
        int out = 0;
        // Object records are five shorts: kind bits and data in the first, then left, top, right
        // and bottom.
        for (int rec = 0, rIdx = 0; rIdx < LevelMap.objectCount; rec += 5, rIdx++) {
            int field = LevelMap.objects[rec + 0] & 0x1fff;
            switch (LevelMap.objects[rec + 0] & 0xe000) {
                case 0x8000:
                    // For example, data 0x0043 gives class 2 and table offset 3.
                    classId = (field & 0x1fe0) >> 5;
                    if (classId == 0) {
                        // no object of this kind
                    } else {
                        recordKind = 1;
                        // The index works out to the raw level byte saveData[26], because
                        // getSaveField adds 28 and the expression takes away 28.
                        code = readSecondaryEntry((getSaveField(26) + 7) - 35,
                                field & 0x1f);
                        defIdx = stripTable[0 + classId * 16];
                        defFlags = defIdx == -1 ? -1 : spriteDefs[1 + defIdx * 2];
                        // Class cost times 10 becomes the enemy's first frameBase through
                        // spawnFrameBases.
                        tmpCost = stripTable[6 + classId * 16] * 10;
                        found = 1;
                    }
                    break;
                case 0xC000:
                    recordKind = 2;
                    // Map objects keep the class in bits 6-11 and the table offset in the low 6
                    // bits.
                    classId = (field & 0xfc0) >> 6;
                    code = readTableEntry((getSaveField(26) + 7) - 35,
                            field & 0x3f);
                    defIdx = mapTable[0 + classId * 5];
                    defFlags = defIdx == -1 ? -1 : spriteDefs[1 + defIdx * 2];
                    tmpCost = 0;
                    found = 1;
                    break;
                default:
                    break;
            }
            if (found != 0) {
                found = 0;
                // The walk stops at the first record whose class has no sprite definition.
                if (defIdx == -1) {
                    return;
                }
                switch (mode) {
                    case 2:
                        if (loadedHandles[defIdx] == -1) {
                            // Each handle is loaded once, even when many records share a class.
                            loadedHandles[defIdx] = LevelMap.loadImage(spriteDefs[0 + defIdx * 2], defFlags, 3);
                        }
                        if (recordKind == 1) {
                            // Enemies may depend on a second enemy kind
                            classId = stripTable[9 + classId * 16];
                            if (classId != -1) {
                                defIdx = stripTable[0 + classId * 16];
                                defFlags = spriteDefs[1 + defIdx * 2];
                                loadedHandles[defIdx] = LevelMap.loadImage(spriteDefs[0 + defIdx * 2], defFlags, 3);
                            }
                        }
                        break;
                    case 3: {
                        // The spawn point is the bottom-centre of the record box. For example,
                        // left 100, right 140 and bottom 200 give (120, 199).
                        spawnX[out] = (short) (LevelMap.objects[1 + rec] + LevelMap.objects[3 + rec] >> 1);
                        spawnY[out] = (short) (LevelMap.objects[4 + rec] - 1);
                        // Rewriting the flags clears bit 0x1, so the point can now spawn.
                        spawnFlags[out] = ((recordKind & 0xff) << 24) | ((classId & 0xff) << 8);
                        spawnFrameBases[out] = tmpCost;
                        spawnCodes[out] = code;
                        // out stays in step with the count from allocateSpawnArrays because both
                        // use the same record filter.
                        out++;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public static void allocateSpawnArrays() {
        int count = 0;
        for (int rec = 0, rIdx = 0; rIdx < LevelMap.objectCount; rec += 5, rIdx++) {
            int kind = LevelMap.objects[rec + 0] & 0xe000;
            // Uses the same filter as buildSpawnList: enemy records with a nonzero class, and
            // every map object record.
            if ((kind == 0x8000 && ((LevelMap.objects[rec + 0] & 0x1fe0) >> 5) != 0)
                    || kind == 0xC000) {
                count++;
            }
        }
        spawnFlags = new int[count];
        spawnFrameBases = new int[count];
        spawnCodes = new int[count];
        spawnX = new short[count];
        spawnY = new short[count];
        for (int i = 0; i < count; i++) {
            // Every entry starts blocked until buildSpawnList mode 3 fills it.
            spawnFlags[i] = 1;
        }
        for (int i = 0; i < 16; i++) {
            Enemy enemy = (Enemy) actors[1 + i];
            if (enemy != null) {
                enemy.prepare();
            }
        }
    }

    public static void markSpawnLinked(Enemy enemy) {
        // Enemies not tied to a spawn point (-1) are ignored; bit 0x1 stops respawning and stops
        // tick from updating the stored position.
        if (enemy.spawnIndex != -1) {
            spawnFlags[enemy.spawnIndex] |= 0x1;
        }
    }

    // Spawns enemies whose spawn points come into the extended view and despawns those that leave it.
    public static void updateSpawns() {
        // Entries 10 to 13 of the current map's 22-value record give a rectangle, widened by 36 on
        // each side. An upward moveY extends the bottom; for example 0, 0, 176, 208 gives x -36 to
        // 212 and y -36 to 244.
        int base = 22 * LevelMap.currentMap;
        int minX = LevelMap.mapInfo[base + 10] - 36;
        int minY = LevelMap.mapInfo[base + 11] - 36;
        int maxX = minX + LevelMap.mapInfo[base + 12] + 72;
        int maxY = minY + LevelMap.mapInfo[base + 13] + 72 - (player.moveY < 0 ? player.moveY : 0);

        for (int i = 0; i < 16; i++) {
            Enemy enemy = (Enemy) actors[1 + i];
            // Enemies not tied to a spawn point are removed once outside the rectangle, unless
            // flag 0x200 exempts them.
            if (enemy != null && enemy.spawnIndex == -1 && (enemy.flags & 0x200) == 0) {
                int ex = enemy.x >> 8;
                int ey = enemy.y >> 8;
                if (ex < minX || ex > maxX || ey < minY || ey > maxY) {
                    enemy.deactivate();
                }
            }
        }

        for (int i = 0; i < spawnFlags.length; i++) {
            spawnFlags[i] &= ~0x4;
        }

        // Mark spawn points lying in area records that overlap the view
        int rec = 0;
        for (int rIdx = 0; rIdx < LevelMap.objectCount; rIdx++) {
            // Kind-0 records describe areas; the cursor moves 5 shorts whether or not the record
            // is an area.
            if ((LevelMap.objects[rec] & 0xe000) == 0) {
                rec++;
                short left = LevelMap.objects[rec++];
                short top = LevelMap.objects[rec++];
                short right = LevelMap.objects[rec++];
                short bottom = LevelMap.objects[rec++];
                if (maxX >= left && maxY >= top && minX <= right && minY <= bottom) {
                    for (int i = 0; i < spawnFlags.length; i++) {
                        // Only unblocked points are marked, and points already marked by an
                        // earlier overlapping area are skipped.
                        if ((spawnFlags[i] & 0x5) == 0 && spawnX[i] >= left && spawnX[i] <= right && spawnY[i] >= top
                                && spawnY[i] <= bottom) {
                            spawnFlags[i] |= 0x4;
                        }
                    }
                }
            } else {
                rec += 5;
            }
        }

        for (int i = 0; i < spawnFlags.length; i++) {
            // Value 2 means spawned, not in any active area, and not blocked.
            if ((spawnFlags[i] & 0x7) == 2) {
                // Spawned enemy whose spawn point left the view: store its state and remove it
                int slot = (spawnFlags[i] >> 16) & 0xff;
                Enemy enemy = (Enemy) actors[slot];
                if ((enemy.flags & 0x200) == 0) {
                    // Stores frame base and position so the enemy comes back where and as it left.
                    spawnFrameBases[i] = enemy.frameBase;
                    spawnX[i] = (short) (enemy.x >> 8);
                    spawnY[i] = (short) (enemy.y >> 8);
                    enemy.deactivate();
                    spawnFlags[i] &= ~0x2;
                    if ((enemy.flags & 0x10000) != 0) {
                        markSpawnLinked(enemy);
                    }
                }
            }
        }

        for (int i = 0; i < spawnFlags.length; i++) {
            // Value 4 means in an active area, not spawned, not blocked, and bit 0x10 clear.
            if ((spawnFlags[i] & 0x17) == 4) {
                int newIdx = spawnActor(spawnX[i] << 8, spawnY[i] << 8, (spawnFlags[i] >> 24) & 0xff, -1,
                        (spawnFlags[i] >> 8) & 0xff, spawnCodes[i], false);
                if (newIdx == -1) {
                    // With no free slot the loop stops; the remaining points are tried on the next
                    // call.
                    return;
                }
                Enemy enemy = (Enemy) actors[newIdx];
                enemy.spawnIndex = (byte) i;
                enemy.linkId = spawnCodes[i];
                enemy.frameBase = spawnFrameBases[i];
                // Replaces the old slot number before storing the new one and the spawned bit.
                spawnFlags[i] &= ~0x00ff0000;
                spawnFlags[i] |= ((newIdx & 0xff) << 16) | 0x2;
            }
        }
    }

    public static void assignActor(int type, int slot, int idx) {
        // idx is a resource handle, normally from loadedHandles.
        actors[slot].type = type;
        actors[slot].animData = (byte[]) LevelMap.resources[idx];
        actors[slot].setFrame(-65536);
    }

    /**
     * Counts enemies with both 0x8 and 0x100 set.
     */
    public static int countSpecialActors() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if ((((Enemy) actors[1 + i]).flags & 0x108) == 0x108) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts enemies without bit 0x8, the same test spawnActor uses to find a free slot.
     */
    public static int countIdleActors() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if ((((Enemy) actors[1 + i]).flags & 0x8) == 0) {
                count++;
            }
        }
        return count;
    }

    public static void initGame() {
        // Starts in scene mode at scene 0 with its entry pending; loadTables runs before anything
        // uses the tables.
        gameState = 1;
        sceneType = 0;
        controlFlags = 0x1;
        gameFlags = 0;
        LevelMap.initSession();
        loadTables();
        frameSprites = new ImageFrame[4];
        iconSprite = Resources.loadFrame(13, 0);
        LevelMap.clearInput();
    }

    public static void shutdownGame() {
        // clearLevel runs first because it uses frameSprites and actors before unloadTables and
        // this method null them.
        clearLevel();
        player = null;
        Resources.freeFrame(iconSprite);
        iconSprite = null;
        frameSprites = null;
        LevelMap.setText(null);
        textLines = null;
        unloadTables();
        LevelMap.endSession();
        LevelMap.releaseAll();
        clearBuffers();
    }

    public static void clearLevel() {
        entryState = null;
        menuItems = null;
        releaseTransientSprites();
        if (frameSprites != null) {
            for (int i = 0; i < frameSprites.length; i++) {
                Resources.freeFrame(frameSprites[i]);
                frameSprites[i] = null;
            }
        }
        LevelMap.clearLevelData();
    }

    public static void startLevelIntro() {
        LevelMap.loadText(46);
        textLines = LevelMap.text;
        drawQueue = new int[20];
        GameCanvas.stateFlags &= ~0x4000;
        // Starts from save field 27, the level that was left last.
        targetLevel = getSaveField(27);
        gameFlags = 0x2;
        LevelMap.shakeY = 0;
        LevelMap.shakeX = 0;
        // Records that a level has been started; scene 3 uses this bit to pick its continue
        // target.
        saveFlags |= 0x2;
    }

    public static void endLevel() {
        clearLevel();
        unloadCoreSprites();
        drawQueue = null;
        GameCanvas.stateFlags |= 0x100000;
    }

    public static void setupPlayer() {
        // Handle 0 comes from phase 0, so the player needs loadCoreSprites first.
        assignActor(0, 0, loadedHandles[0]);
        actors[0].prepare();
        statBuffer[0] = 0;
        statBuffer[1] = 0;
        statBuffer[2] = 0;
        statBuffer[3] = 0;
        statBuffer[4] = 0;
        actors[0].setStats(statBuffer);
        player = (Player) actors[0];
    }

    public static void loadMapView() {
        // The map number comes from save field 26, the current level.
        LevelMap.loadMap(getSaveField(26), 0, 0, false);
        LevelMap.setupMap(LevelMap.currentMap);
    }

    public static void beginPlay() {
        player.deactivate();
        player.updateState();
        // Clears the pause bit so play starts without the overlay.
        gameFlags &= ~0x1;
        LevelMap.clearInput();
        gameState = 9;
        stepCounter = 0;
    }

    public static void startTransition(int target) {
        // The target is masked to 9 bits, 0 to 511.
        targetLevel = target & 0x1ff;
        gameFlags |= 0x2;
        frameCounter = 0;
        // frameCounter is set to 0, so tick state 10 finishes on the next tick.
        gameState = 10;
    }

    public static void processPendingInput() {
        // Handles at most one queued key per tick.
        if (!LevelMap.inputPending) {
            return;
        }
        LevelMap.inputPending = false;
        if (gameState == 1) {
            stepScene(1, null, 0, 0);
        } else {
            if (gameState == 9) {
                if ((gameFlags & 0x1) != 0) {
                    // The pause overlay gets the same offsets in input, update and paint.
                    stepScene(1, null, 0, 36);
                } else {
                    if (LevelMap.inputMode == 2) {
                        // In input mode 2 the key is dropped during play.
                        LevelMap.keyCode = 0;
                    } else {
                        // Key -7 opens pause unless the player is in state 5, the state that also
                        // hides the pause icon in paint.
                        openPauseMenu(LevelMap.keyCode == -7 && player.state != 5);
                    }
                }
            }
        }
    }

    public static boolean tick() {
        // GameCanvas bit 0x400000 forces pause during play; during loading it only schedules a
        // full clear.
        if ((GameCanvas.stateFlags & 0x400000) != 0) {
            if (gameState == 2) {
                gameFlags |= 0x2;
            }
            LevelMap.clearInput();
            openPauseMenu(gameState >= 9);
        }
        frameCounter++;
        processPendingInput();
        switch (gameState) {
            case 0:
                startLevelIntro();
                loadBase = 0;
                loadPhase = 0;
                stepCounter = 0;
                gameState = 2;
                break;
            case 1:
                stepScene(0, null, 0, 0);
                break;
            case 2:
                advanceLoadPhase();
                break;
            case 3:
                // Saves before tearing down so progress survives the return to scene 3.
                saveSlotData();
                endLevel();
                controlFlags = 0x1;
                sceneType = 3;
                gameFlags = 0x2;
                gameState = 1;
                // Returns true on every branch that tears down or restarts a level; other states
                // return false.
                return true;
            case 4:
                clearLevel();
                endLevel();
                gameState = 1;
                return true;
            case 5:
                GameCanvas.stateFlags |= 0x4000;
                endLevel();
                sceneType = 6;
                controlFlags = 0x1;
                gameState = 1;
                gameFlags = 0x2;
                return true;
            case 7:
                clearLevel();
                saveSlotData();
                GameCanvas.stateFlags |= 0x100000;
                // Field 27 keeps the level being left and field 26 becomes the target; loading
                // restarts at phase 1.
                setSaveField(27, getSaveField(26));
                setSaveField(26, targetLevel & 0x1ff);
                loadBase = 2;
                loadPhase = 1;
                gameState = 2;
                return true;
            case 8: {
                // Reloading the slot from storage would reset the level field, so the current
                // level is kept and written back.
                int savedPos = getSaveField(26);
                loadSlot();
                clearLevel();
                saveSlotData();
                setSaveField(26, savedPos);
                loadBase = 2;
                loadPhase = 1;
                gameState = 2;
                gameFlags |= 0x2;
                gameFlags &= ~0x8;
                return true;
            }
            case 9: {
                if ((gameFlags & 0x1) != 0) {
                    stepScene(0, null, 0, 36);
                    break;
                }
                if ((gameFlags & 0x8) != 0) {
                    // The pause menu uses a count of -1, which decrements away from zero, so only
                    // togglePause ends that timed mode.
                    delayCounter--;
                    if (delayCounter == 0) {
                        setTimedMode(false, 0, false);
                    }
                }
                player.updateState();
                player.step();
                // Build the depth-sorted draw queue: player first, then active enemies
                drawCount = 0;
                // The player's entry has type and slot 0, with a depth from its map position.
                drawQueue[drawCount++] = LevelMap.depthAt(LevelMap.currentMap, player.y >> 8) & 0xffff;
                for (int slot = 0; slot < 16; slot++) {
                    Enemy enemy = (Enemy) actors[1 + slot];
                    if ((enemy.flags & 0x8) != 0 && (enemy.flags & 0x200) == 0) {
                        enemy.update();
                        // Rechecked because update may deactivate the enemy.
                        if ((enemy.flags & 0x8) != 0) {
                            if ((enemy.type == 2 || enemy.type == 1) && enemy.spawnIndex != -1 && enemy.linkId != -1
                                    && (spawnFlags[enemy.spawnIndex] & 1) == 0) {
                                spawnX[enemy.spawnIndex] = (short) (enemy.x >> 8);
                                spawnY[enemy.spawnIndex] = (short) (enemy.y >> 8);
                            }
                            // Enemies with tile 1024 or more are left out here and drawn after the
                            // sorted pass in paint.
                            if (enemy.tile < 1024) {
                                drawQueue[drawCount++] = ((1 + slot) & 0xff) << 24 | 0x10000 | enemy.tile & 0xffff;
                            }
                        }
                    }
                }
                break;
            }
            case 10:
                if (++frameCounter >= 0) {
                    gameState = getSaveField(26) == 35 ? 5 : 7;
                    updateBestValue();
                }
                break;
            default:
                break;
        }
        return false;
    }

    public static void paint(Graphics g) {
        if ((gameFlags & 0x2) != 0) {
            // The full black clear is done once per request.
            gameFlags &= ~0x2;
            g.setColor(0);
            g.fillRect(0, 0, LevelMap.screenWidth, LevelMap.screenHeight);
        }
        if (gameState == 1) {
            stepScene(2, g, 0, 0);
        } else {
            if (gameState == 2) {
                paintLoadingBar(g);
            }
        }
        // Everything below draws only during play.
        if (gameState != 9) {
            return;
        }
        if ((gameFlags & 0x4) != 0) {
            gameFlags &= ~0x4;
            g.setColor(clearColor);
            g.fillRect(LevelMap.viewX, LevelMap.viewY, LevelMap.viewWidth, LevelMap.viewHeight);
        } else {
            // The gradient stops 48 pixels above the bottom of the view.
            LevelMap.fillGradient(g, 0, 0, LevelMap.viewWidth, LevelMap.viewHeight - 48, 0x29C5, 0xE6FF, 9);
            LevelMap.drawMap(LevelMap.currentMap, g, LevelMap.shakeX, LevelMap.shakeY, false);
        }

        for (int i = 0; i < 16; i++) {
            Enemy enemy = (Enemy) actors[1 + i];
            if ((enemy.flags & 0x208) == 8) {
                enemy.drawBase(g);
            }
        }
        player.drawBase(g);
        drawSorted(g);
        for (int i = 0; i < 16; i++) {
            Enemy enemy = (Enemy) actors[1 + i];
            if ((enemy.flags & 0x208) == 8 && enemy.tile >= 1024) {
                enemy.drawBody(g);
            }
        }
        // Shake is reset after the map is drawn, so setCameraOffset must be called each frame to
        // keep shaking.
        LevelMap.shakeY = 0;
        LevelMap.shakeX = 0;
        LevelMap.drawLayer(g, 0);
        if ((gameFlags & 0x1) == 0) {
            LevelMap.drawIcon(g, 1, 1, 0, 0, -1, true, 0,
                    (byte[]) LevelMap.resources[loadedHandles[1]]);
            // The number drawn is the current value from saveData byte 2.
            LevelMap.drawNumber(g, LevelMap.readShort(saveData, 2), 17, 1, 0, false, -1, 0xFFFFFF);
        }
        if ((gameFlags & 0x1) != 0) {
            GameCanvas.stateFlags |= 0x800000;
            stepScene(2, g, 0, 36);
        } else if (player.state != 5) {
            Resources.drawRegion(g, iconSprite, LevelMap.viewX + LevelMap.viewWidth - 10, LevelMap.viewY + LevelMap.viewHeight - 10, 20, 20, 0,
                    10, 10, 0);
        }
    }

    public static void paintLoadingBar(Graphics g) {
        LevelMap.drawText(g, 0, LevelMap.viewWidth >> 1, LevelMap.viewHeight >> 1, 15, 0, 0, 0xFFFFFF);

        int x = LevelMap.viewX + 10;
        int y = LevelMap.viewY + LevelMap.viewHeight - 8 - 10;
        int barW = LevelMap.viewWidth - 20;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, barW, 10);
        g.setColor(0x688B);
        // For example, loadBase 2 and loadPhase 3 fill half of the bar's inner width; Math.min
        // keeps the fill full once the phase passes 4.
        int done = loadPhase - loadBase;
        int total = 4 - loadBase;
        g.fillRect(x + 2, y + 2, (barW - 2 - 1) * Math.min(done, total) / total, 7);
    }

    // Sorts the draw queue by its low 16 bits and draws the player and enemies in that order.
    public static void drawSorted(Graphics g) {
        if (drawCount == 0) {
            return;
        }
        // Exchange sort, ascending by the signed 16-bit depth, over at most 17 entries.
        for (int i = 0; i < drawCount - 1; i++) {
            for (int j = i + 1; j < drawCount; j++) {
                int first = drawQueue[i];
                int second = drawQueue[j];
                if ((short) (first & 0xffff) > (short) (second & 0xffff)) {
                    drawQueue[i] = second;
                    drawQueue[j] = first;
                }
            }
        }
        for (int i = 0; i < drawCount; i++) {
            int entry = drawQueue[i];
            int type = (entry >> 16) & 0xff;
            int slot = entry >> 24;
            switch (type) {
                case 0:
                    player.drawBody(g);
                    break;
                case 1:
                    // Enemy bodies are skipped while the player is in state 8 or 9.
                    if (player.state != 8 && player.state != 9) {
                        ((Enemy) actors[slot]).drawBody(g);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Puts a new enemy into the first free slot; returns its actor index or -1.
    public static int spawnActor(int x, int y, int type, int extra1, int classId, int linkId, boolean flag) {
        // Takes the first enemy slot without bit 0x8 and clears its motion before setting it up.
        for (int slot = 0; slot < 16; slot++) {
            Enemy enemy = (Enemy) actors[1 + slot];
            if ((enemy.flags & 0x8) != 0) {
                continue;
            }
            enemy.flags &= ~0x40000;
            enemy.pushY = 0;
            enemy.pushX = 0;
            enemy.moveX = 0;
            enemy.moveY = 0;
            enemy.stateTimer = 0;
            switch (type) {
                case 1:
                case 2:
                    enemy.init(x, y, type, classId, linkId);
                    break;
                case 3:
                case 4:
                    enemy.spawn(type, x, y, extra1, classId, linkId);
                    break;
                // For any other type the slot is returned after only the reset.
                default:
                    break;
            }
            return 1 + slot;
        }
        return -1;
    }

    public static int computeDuration(int base, int count, int divisor, boolean unused, int level) {
        if (divisor <= 0) {
            divisor = 1;
        }
        // A divisor of zero or less counts as 1. For example, count 30, level 25 and divisor 4
        // give 1 + 30 * 3 / 4 = 23.
        return 1 + count * (1 + level / 10) / divisor;
    }

    // Stores the current value as the new best if it is higher.
    public static boolean updateBestValue() {
        short value = LevelMap.readShort(saveData, 2);
        boolean newBest;
        if (value > LevelMap.readInt(recordBuffer, 9)) {
            // Only the storage buffer changes; the next writeHeader stores it, since byte 9 lies
            // inside the checksummed range.
            LevelMap.writeInt(recordBuffer, 9, (int) value);
            newBest = true;
        } else {
            newBest = false;
        }
        return newBest;
    }

    public static void setTimedMode(boolean on, int frames, boolean pausePlayer) {
        if (on) {
            // A zero count leaves everything unchanged.
            if (frames == 0) {
                return;
            }
            delayCounter = frames;
            gameFlags |= 0x8;
            if (pausePlayer && (player.flags & 0x2) == 0) {
                if (player.linkedSprite != null) {
                    player.linkedSprite.flags |= 0x2;
                }
                // Bit 0x10 records that this call froze the player, so turning timed mode off
                // unfreezes the player only in that case.
                gameFlags |= 0x10;
                player.flags |= 0x2;
            }
        } else {
            if ((gameFlags & 0x10) != 0) {
                player.flags &= ~0x2;
                if (player.linkedSprite != null) {
                    player.linkedSprite.flags &= ~0x2;
                }
            }
            gameFlags &= ~0x18;
        }
        // Only enemies active now are frozen or released; enemies spawned later do not get bit
        // 0x2.
        for (int slot = 0; slot < 16; slot++) {
            Enemy enemy = (Enemy) actors[1 + slot];
            if ((enemy.flags & 0x8) != 0) {
                if (on) {
                    enemy.flags |= 0x2;
                } else {
                    enemy.flags &= ~0x2;
                }
            }
        }
    }

    // Screen shake: the offset flips sign every frame.
    public static void setCameraOffset(boolean setX, boolean setY, int offset) {
        int signed = offset;
        // For example, offset 3 gives -3 on even frames and 3 on odd ones.
        if ((frameCounter & 0x1) == 0) {
            signed = -signed;
        }
        if (setX) {
            LevelMap.shakeX = signed;
        }
        if (setY) {
            LevelMap.shakeY = signed;
        }
    }

    public static void openPauseMenu(boolean pressed) {
        // Does nothing while already paused or when not pressed.
        if ((gameFlags & 0x1) != 0 || !pressed) {
            return;
        }
        sceneType = 19;
        controlFlags = 0x1;
        setTimedMode(true, -1, true);
        togglePause();
    }

    public static void togglePause() {
        if ((gameFlags & 0x1) == 0) {
            // Pausing shows scene 19 as an overlay and freezes actors with timed mode -1.
            sceneType = 19;
            controlFlags = 0x1;
            gameFlags |= 0x1;
            setTimedMode(true, -1, true);
            // A pending track is dropped while paused.
            resetMusic();
        } else {
            gameFlags &= ~0x1;
            setTimedMode(false, 0, false);
            if (gameState != 6) {
                // Makes the next idle menu step re-request its scene's track.
                GameCanvas.stateFlags |= 0x40000;
            }
            // Clears keys held while paused so they do not act in play.
            LevelMap.clearInput();
        }
    }

    // Reads the record layout sizes and allocates the save buffers.
    public static void loadRecords() {
        // Entry 8 starts with levelCount and cueBitCount (8 bits each) and objectBitCount and
        // entityBitCount (16 bits each).
        // The 16-bit tables read by readTableEntry follow these 6 bytes.
        ResourceFile entry = Resources.openEntry(8);
        // If the entry cannot be opened the four counts keep their previous values.
        if (entry != null) {
            saveSource = Resources.readEntry(entry, Resources.entryLength(entry));
            entry.data = null;
            Resources.setBitBuffer(saveSource);
            levelCount = Resources.readBits(8);
            cueBitCount = Resources.readBits(8);
            objectBitCount = Resources.readBits(16);
            entityBitCount = Resources.readBits(16);
        }
        // The slot is 129 bytes plus whole bytes for each bit field. For example, objectBitCount 20
        // adds 3 bytes, so cueBitsOffset is 132.
        saveLength = 129 + ((objectBitCount + 7) >> 3);
        cueBitsOffset = saveLength;
        saveLength += ((cueBitCount + 7) >> 3);
        entityBitsOffset = saveLength;
        saveLength += ((entityBitCount + 7) >> 3);
        levelBitsOffset = saveLength;
        saveLength += ((levelCount + 7) >> 3);
        recordSize = saveLength;
        // The buffer holds the 13 header bytes plus one slot.
        recordBuffer = new byte[recordSize + 13];
        saveData = new byte[saveLength];
        Resources.loadSave(recordBuffer);
        // An invalid header resets both settings to 5.
        if (!validateHeader()) {
            saveFlags = 5;
            styleEntry = 5;
        }
        isDirty = false;
        hasBonus = false;
        isPaused = false;
        resumeLevel = -1;
    }

    public static void clearBuffers() {
        saveSource = null;
        saveData = null;
        recordBuffer = null;
        statusText = null;
    }

    public static void loadSlot() {
        Resources.loadSave(recordBuffer);
        transferSlot(saveSlot, 0);
    }

    public static void saveSlotData() {
        transferSlot(saveSlot, 1);
        writeHeader();
    }

    // direction 0 copies the slot from the record buffer into saveData, 1 copies it back.
    private static void transferSlot(int slot, int direction) {
        Resources.setBitBuffer(recordBuffer);
        // The slot starts after the 13 header bytes; the position is counted in bits.
        Resources.bitPos = (13 + slot * saveLength) << 3;
        if (direction == 0) {
            for (int i = 0; i < saveLength; i++) {
                saveData[i] = (byte) Resources.readBits(8);
            }
        } else if (direction == 1) {
            for (int i = 0; i < saveLength; i++) {
                Resources.writeBits(saveData[i] & 0xff, 8);
            }
        }
    }

    public static int readSlotBits(int slot, int offset, int bits) {
        Resources.setBitBuffer(recordBuffer);
        // Reads stored bytes, not saveData. For example, slot 0, offset 0 and 8 bits read bit 104,
        // the slot's first byte.
        Resources.bitPos = ((13 + slot * saveLength + offset) << 3);
        return Resources.readBits(bits);
    }

    // Header: magic 6, 13, 1, the two settings and a 32-bit checksum of the record data.
    public static boolean validateHeader() {
        Resources.setBitBuffer(recordBuffer);
        Resources.bitPos = 0;
        byte magic1 = (byte) Resources.readBits(8);
        byte magic2 = (byte) Resources.readBits(8);
        byte magic3 = (byte) Resources.readBits(8);
        // Both settings are read before the magic check, so an invalid header still overwrites
        // them until loadRecords resets them.
        saveFlags = (byte) Resources.readBits(8);
        styleEntry = (byte) Resources.readBits(8);
        int stored = (Resources.readBits(16) << 16) + Resources.readBits(16);
        if (magic1 == 6 && magic2 == 13 && magic3 == 1) {
            // The checksum covers bytes 9 to recordSize + 12: the four bytes holding the best
            // value, then the slot.
            return checksum(9, recordSize + 4) == stored;
        }
        return false;
    }

    public static void writeHeader() {
        Resources.setBitBuffer(recordBuffer);
        Resources.bitPos = 0;
        Resources.writeBits(6, 8);
        Resources.writeBits(13, 8);
        Resources.writeBits(1, 8);
        Resources.writeBits(saveFlags, 8);
        Resources.writeBits(styleEntry, 8);
        // Computed after the five header bytes are written; those bytes lie outside the summed
        // range.
        int sum = checksum(9, recordSize + 4);
        Resources.writeBits(sum >> 16, 16);
        Resources.writeBits(sum & 0xffff, 16);
        Resources.storeSave(recordBuffer);
    }

    public static int checksum(int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            // Sums signed bytes. For example, 0x01 and 0xFF add up to 0.
            sum += recordBuffer[i];
        }
        return sum;
    }

    public static int readTableEntry(int index, int offset) {
        Resources.setBitBuffer(saveSource);
        // The 16-bit table starts after the 6-byte count header. For example, index 3 is read at
        // byte 12.
        Resources.bitPos = (6 + index * 2) << 3;
        return offset + Resources.readBits(16);
    }

    public static int readSecondaryEntry(int index, int offset) {
        Resources.setBitBuffer(saveSource);
        // Example: levelCount 4 and index 2 read at byte 6 + 8 + 4 = 18.
        Resources.bitPos = (6 + levelCount * 2 + index * 2) << 3;
        return offset + Resources.readBits(16);
    }

    public static void resetProgress() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0x00;
        }
        // First byte 1 marks the slot as in use for scene 13.
        saveData[0] = 0x01;
        saveData[1] = 0x00;
        if (resumeLevel == -1) {
            // Default start: fields 24 and 26 get level 28, stored as byte 0, and fields 25 and 27
            // get -1.
            setSaveField(24, 28);
            setSaveField(25, -1);
            setSaveField(26, 28);
            setSaveField(27, -1);
        } else {
            setSaveField(26, resumeLevel);
            setSaveField(27, 28);
            // Copies the stored byte for level 28 into fields 24 and 25.
            saveData[24] = saveData[27];
            saveData[25] = saveData[27];
        }
        // Every new game starts its current value at 9.
        LevelMap.writeShort(saveData, 2, (short) 0x9);
        if (hasBonus) {
            LevelMap.writeInt(saveData, 20, 9999);
        }
    }

    // Save fields hold values offset by 28; a negative byte reads as 27.
    public static int getSaveField(int index) {
        // For example, byte 7 reads as 35 and byte -1 reads as 27.
        return 28 + (saveData[index] >= 0 ? saveData[index] : -1);
    }

    public static void setSaveField(int index, int value) {
        // Values of 28 or more are stored less 28, and smaller values unchanged. For example, 35
        // stores 7 and -1 stores -1.
        saveData[index] = (byte) (value >= 28 ? value - 28 : value);
    }
}
