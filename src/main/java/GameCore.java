/*
 * Runs the game's menu screens and its in-level loop from static state shared with GameCanvas,
 * Screen and Util. A menu is built by loadMenuData, enterMenu and applyLayout, then runs through
 * updateMenu, which calls handleInput, and paintMenu until endMenu; setState switches between a
 * menu drawn over the level and play. A level is prepared by initLevel, then tickGame runs
 * runStage once per tick while phase is 0 and afterwards dispatches on phase, while renderFrame
 * draws layers, actors, effects, HUD, dialogs and any open menu. GameCanvas.stateFlags, roundFlags
 * and phaseFlags are bit words through which these methods pass requests between ticks and frames.
 * saveState is the live save slot, which flushSave copies into saveBuffer behind a checksummed
 * header before storing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Static state for the menu screens and the in-level game loop. The menu part keeps almost
 * everything in menuSlots, whose 47 entries change meaning with the menu state: slot 2 holds the
 * layout and repaint flags, slot 20 the selected item, slot 14 the item or scroll count. Item data
 * for the level lives in parallel arrays indexed the same way (itemFlags, itemHealth, itemParams,
 * startX, startY), so those five are allocated and dropped together.
 */
public class GameCore {
    /**
     * -1 means no music track is waiting. Bit 1 of musicFlags marks a request that playPendingMusic
     * has not handled yet.
     */
    public static int pendingMusic = -1;
    /**
     * Id of the track playPendingMusic started last, or -1. While looping is on, a request for
     * this same id is left pending instead of restarting the track.
     */
    private static int lastMusic = -1;
    private static int musicFlags = 0;

    /**
     * Menu table: 18 bytes per state at currentState * 18, copied into slots by enterMenu,
     * followed by item lists from offset 540 in 15-byte entries that applyLayout reads.
     */
    public static byte[] menuData;
    /**
     * Ints read at several fixed places: two per state at currentState * 2 (background colour and
     * flag word), the key sequence that handleEvent matches from index 0x84, and six-int rows per
     * level kind from index 60 used by renderFrame and drawResult.
     */
    public static int[] menuIndex;
    /**
     * Slot 0 points at icons[0] and is not released by releaseSprites; slot 1 holds the header
     * image that releaseSprites frees.
     */
    public static SpriteSheet[] menuSprites;
    public static int[] menuSlots;
    /**
     * One short per list item: the low byte is the text id drawn, the high byte is the state an
     * accept leads to or, in state 16, an on/off value.
     */
    public static short[] itemCodes;
    /**
     * References to Screen's text arrays taken by loadTextBuffer; the menu passes them to
     * Screen.setText before running or drawing, since level code may point Screen at other text.
     */
    public static char[] textChars;
    public static int[] textIndex;
    /**
     * Saved copy of the menu text used by copyText, so label patches by setOptionLabels and
     * refreshItems can be undone before the next patch; allocated only with flag bit 0x80000000.
     */
    public static char[] textBuffer;
    /**
     * Panel size computed by layoutList when flag bit 0x10000000 is set; renderFrame passes it to
     * setPanelPos before painting the menu over the level.
     */
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Countdown of the state 4 loading steps, set to 4 by applyState and lowered by tickAnimation;
     * while it is nonzero, paintMenu draws only the loading bar and handleEvent ignores keys.
     */
    public static int animStep;

    /**
     * Queues a music track. Options bit 2 marks it as looping. Options bit 4 forgets the last
     * played track, so the same id starts again instead of being kept. A track of -1 is rejected
     * and returns false. Callers such as tickGame use that result to keep their retry flag set.
     */
    public static boolean requestMusic(int track, int options) {
        if (track != -1) {
            pendingMusic = track;
            musicFlags |= 1;
            // The looping choice is a single global in Util, so it applies to whichever track
            // playPendingMusic starts next.
            Util.musicLoop = (options & 2) != 0;
            if ((options & 4) != 0) {
                lastMusic = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the queued track if a request is flagged. With looping on and the same id already
     * started, the flag stays set and nothing restarts, so repeated requests for a looping menu
     * track leave it playing. Returns true only when a track was started.
     */
    public static boolean playPendingMusic() {
        if ((musicFlags & 1) != 0 && pendingMusic != -1) {
            if (!Util.musicLoop || pendingMusic != lastMusic) {
                musicFlags &= ~1;
                lastMusic = pendingMusic;
                Util.stopMusic();
                // tracks are stored as /m<id>
                Util.playMusic(GameCanvas.mainApp, new StringBuffer(4).append("/m").append(lastMusic).toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Stops playback and forgets both the pending and the last track, so the next requestMusic
     * starts its track even when the id matches the one played before.
     */
    public static void resetMusic() {
        Util.stopMusic();
        Util.musicLoop = false;
        lastMusic = -1;
        pendingMusic = -1;
        musicFlags &= ~1;
    }

    /**
     * Loads the two menu tables and allocates 47 slots and two sprite slots; it must run before
     * enterMenu, which indexes menuSlots and menuData without checking for null.
     */
    public static void loadMenuData() {
        menuData = Screen.loadBytes(0x1d9);
        menuIndex = Screen.loadInts(0x1da);
        menuSlots = new int[47];
        menuSprites = new SpriteSheet[2];
    }

    public static void releaseMenuData() {
        menuData = null;
        menuIndex = null;
        menuSlots = null;
        // releaseSprites runs before menuSprites is dropped because it walks that array.
        releaseSprites();
        menuSprites = null;
    }

    /**
     * Clears every slot, then copies the record of GameCanvas.currentState into fixed slots,
     * requests the menu music and builds the layout.
     */
    public static void enterMenu() {
        animStep = 0;
        for (int i = 0; i < menuSlots.length; i++) {
            menuSlots[i] = 0;
        }
        // Example: state 3 reads bytes 54 to 71 of menuData.
        int base = GameCanvas.currentState * 18;
        menuSlots[0] = menuData[base + 0];
        menuSlots[1] = menuData[base + 1];
        menuSlots[3] = menuData[base + 2];
        menuSlots[5] = menuData[base + 3];
        menuSlots[42] = menuData[base + 4];
        menuSlots[6] = menuData[base + 5];
        menuSlots[35] = menuData[base + 6];
        // Slot 7 is masked to 0-255 because updateMenu counts it down; the other bytes keep their
        // sign, so a stored 0xFF reads as -1, the "none" value tested for slots 5, 6, 9, 26 and
        // 39.
        menuSlots[7] = menuData[base + 7] & 0xFF;
        menuSlots[26] = menuData[base + 8];
        menuSlots[9] = menuData[base + 9];
        menuSlots[13] = menuData[base + 10];
        menuSlots[15] = menuData[base + 11];
        menuSlots[41] = menuData[base + 12];
        menuSlots[39] = menuData[base + 13];
        menuSlots[36] = menuData[base + 14];
        menuSlots[37] = menuData[base + 15];
        menuSlots[44] = menuData[base + 16];
        menuSlots[45] = menuData[base + 17];
        int indexBase = GameCanvas.currentState * 2;
        // Slot 8 is the background colour filled in paintMenu. Slot 2 is the flag word that
        // drives layout, painting and input.
        menuSlots[8] = menuIndex[indexBase];
        menuSlots[2] = menuIndex[indexBase + 1];
        menuSlots[4] = 0;
        // -1 marks that slot 43 holds no resource. endMenu frees it only after tickAnimation
        // has acquired one.
        menuSlots[43] = -1;
        // Option 2 marks the track as looping, so entering a menu whose track is already playing
        // does not restart it; a track byte of -1 requests nothing.
        requestMusic(menuSlots[26], 2);
        applyLayout();
    }

    /**
     * Leaves the menu. It first puts the menu text back into Screen, then drops the item codes,
     * the menu's own sprite and its text. It also frees the animation resource that state 4
     * acquired, unloading Screen's map before the single free.
     */
    public static void endMenu() {
        Screen.setText(textChars, textIndex);
        itemCodes = null;
        releaseSprites();
        releaseTextBuffer();
        if (menuSlots[43] != -1) {
            Screen.unloadMap();
            Screen.freeResource(menuSlots[43], 3);
            actors[1].release(true);
        }
    }

    /**
     * Frees from index 1 upward because index 0 shares icons[0], which releaseSlots owns.
     */
    public static void releaseSprites() {
        if (menuSprites != null) {
            for (int i = 1; i < menuSprites.length; i++) {
                Util.releaseSprite(menuSprites[i]);
                menuSprites[i] = null;
            }
        }
    }

    /**
     * Builds the current menu's layout from flag word slot 2: soft-key icon positions, the header
     * image, the text, the item list and the list or scrolling-text metrics. It then marks the
     * menu active and due for a full paint.
     */
    public static void applyLayout() {
        if (menuSlots == null) return;
        // Bits 0x200000 and 0x1000 both need the icon sheet icons[0] in menuSprites[0], which
        // paintMenu and drawMenuRow draw from.
        if ((menuSlots[2] & 0x201000) != 0) {
            menuSprites[0] = icons[0];
            if ((menuSlots[2] & 0x200000) != 0) {
                // Slots 34 and 33 are the x positions of the left and right 24-pixel soft-key
                // icons and slot 38 their bottom y; paintMenu draws them at slot 38 - 24.
                menuSlots[34] = Screen.viewX;
                menuSlots[33] = Screen.viewX + Screen.viewW - 24;
                menuSlots[38] = Screen.viewY + Screen.viewH;
            }
            if ((menuSlots[2] & 0x1000) != 0) {
                // Slot 31 reserves space at the top and slot 32 at the bottom; layoutList
                // subtracts both from the view height.
                menuSlots[31] = 96;
                menuSlots[32] = 24;
            } else if ((menuSlots[2] & 0x2000) != 0) {
                menuSlots[32] = 24;
            }
        }
        // Bit 8 shows a header image whose code is in slot 6. With bit 0x2000000 the image is a
        // PNG named by the code's character, so code 0x61 loads "/a.png"; a styleEntry of 9 swaps
        // 'y' for 'z'. The image height then becomes the top reserve in slot 31.
        if ((menuSlots[2] & 8) != 0 && menuSlots[6] != -1) {
            if ((menuSlots[2] & 0x2000000) != 0) {
                int code = menuSlots[6] & 0xFF;
                if (code == 'y' && styleEntry == 9) {
                    code = 'z';
                }
                String path = new StringBuffer().append("/").append((char) code).append(".png").toString();
                menuSprites[1] = (SpriteSheet) Util.loadResource(GameCanvas.mainApp, path, 2);
            } else {
                menuSprites[1] = Util.loadSprite(menuSlots[6] & 0xFF, 0);
            }
            menuSlots[31] = menuSprites[1].frames[0].getHeight();
            if ((menuSlots[2] & 0x80) != 0) {
                // With slide-in (bit 0x80) slot 10 starts at minus the image height, and paintMenu
                // raises it each frame.
                menuSlots[10] = -menuSlots[31];
            }
        }

        // Text is loaded before the item list because applyState may call setOptionLabels or
        // refreshItems, and both copy through textBuffer.
        loadTextBuffer();
        int itemSlot = menuSlots[39];
        if (itemSlot != -1) {
            // applyState may replace the code, as state 4 does. Example: code 3 reads the entry at
            // 540 + 45 = 585.
            int entry = 540 + applyState(itemSlot & 0xFF) * 15;
            byte count = menuData[entry + 0];
            itemCodes = new short[count];
            menuSlots[14] = itemCodes.length;
            for (int i = 0; i < itemCodes.length; i++) {
                // The count byte is followed by count low bytes, then count high bytes. Example:
                // with count 3, item 0 takes its low byte from entry + 1 and its high byte from
                // entry + 4.
                itemCodes[i] = (short) ((menuData[entry + 1 + i + count] << 8) | menuData[entry + 1 + i]);
            }
        } else if ((menuSlots[2] & 0x20000C00) != 0) {
            // Without an item list, item painting (bits 0x400 and 0x800) or bit 0x20000000 still
            // needs applyState for the state's setup; the returned code is not used.
            applyState(-1);
        }

        if ((menuSlots[2] & 0x4000) != 0) {
            // Mode 0 of either phase computes widths, scroll range and list position before the
            // first paint.
            runListPhase(0, null);
        } else if ((menuSlots[2] & 0x8000) != 0) {
            runEntryPhase(0, null);
        }
        // Bit 1 activates input and painting; bits 0x20 and 0x40 request a full repaint.
        menuSlots[2] |= 0x61;
        Screen.repaintAll();
        // paintMenu sets GameCanvas flag 0x40 on its first full paint. updateMenu only leaves a menu
        // once that flag is back, so an accept cannot happen before the menu has been shown.
        GameCanvas.stateFlags &= ~0x40;
    }

    /**
     * Per-tick menu logic. Returns true only when the menu leads to state -1, after setting
     * GameCanvas flags 0x10A or 0x100.
     */
    public static boolean updateMenu() {
        // Without loaded menu tables there is no menu to run.
        if (menuSlots == null) {
            return false;
        }
        // GameCanvas flag 0x200000 forces a repaint and asks for the menu track to be requested again
        // below.
        if ((GameCanvas.stateFlags & 0x200000) != 0) {
            menuSlots[2] |= 0x60;
            GameCanvas.stateFlags |= 0x40000;
            Screen.repaintAll();
        }
        // Option 6 loops and forgets the last track, so the menu track restarts; the retry flag
        // stays set until requestMusic accepts the track.
        if ((GameCanvas.stateFlags & 0x40000) != 0 && requestMusic(menuSlots[26], 6)) {
            GameCanvas.stateFlags &= ~0x40000;
        }
        // Screen's text is pointed back at the menu's, which level code may have replaced since
        // the last tick.
        Screen.setText(textChars, textIndex);
        if ((menuSlots[2] & 1) != 0) {
            // handleInput returns true only after handleEvent consumed the key and
            // GameCanvas.pendingState is -1.
            if (handleInput()) {
                endMenu();
                GameCanvas.stateFlags |= 0x10A;
                return true;
            }
            if ((menuSlots[2] & 0x100000) != 0) {
                tickAnimation();
            }
            // Bit 0x80000 turns slot 7 into a tick countdown. Example: slot 7 of 60 reaches 0
            // after 60 ticks, and with bit 0x10 that raises the accept bit as if the key had been
            // pressed.
            if ((menuSlots[2] & 0x80000) != 0) {
                menuSlots[7]--;
                if (menuSlots[7] <= 0) {
                    menuSlots[7] = 0;
                    if ((menuSlots[2] & 0x10) != 0) {
                        menuSlots[2] |= 2;
                    }
                }
            }
            // Leaving needs an accept (bit 2) or back (bit 4) request and a completed paint.
            // Accept goes to the state in slot 0, back to the state in slot 1. GameCanvas flags 2 and 8
            // are set together.
            if ((GameCanvas.stateFlags & 0x40) != 0 && (menuSlots[2] & 6) != 0) {
                GameCanvas.stateFlags |= 10;
                // Clearing the active bit stops input and painting for this menu until the next
                // enterMenu.
                menuSlots[2] &= ~1;
                if ((menuSlots[2] & 2) != 0) {
                    GameCanvas.pendingState = menuSlots[0];
                } else {
                    GameCanvas.pendingState = menuSlots[1];
                }
                endMenu();
                // State -1 has no menu to go to, so the caller gets true and GameCanvas flag 0x100
                // is set.
                if (GameCanvas.pendingState == -1) {
                    GameCanvas.stateFlags |= 0x100;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paints the menu in layers: background, items below, header, title, list or text, items
     * above, then soft-key icons. Most of it is skipped unless bit 0x40 requests a full paint.
     */
    public static void paintMenu(Graphics graphics) {
        if (menuSlots == null || (menuSlots[2] & 1) == 0) {
            return;
        }
        // While the state 4 loading runs, a loading bar replaces the menu. animStep 4 shows 0 of 3
        // steps and animStep 1 shows 3 of 3.
        if (animStep != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.screenW, Screen.screenH);
            drawLoading(graphics, 4 - animStep, 0, 3, false);
            return;
        }
        Screen.setText(textChars, textIndex);
        // Signals updateMenu that the menu has been shown at least once.
        GameCanvas.stateFlags |= 0x40;
        if ((menuSlots[2] & 0x40) != 0) {
            graphics.setColor(menuSlots[8]);
            graphics.fillRect(Screen.viewX, Screen.viewY, Screen.viewW, Screen.viewH);
            // The inset panel is drawn only when framed rows (bit 0x800000) are off.
            if ((menuSlots[2] & 0x1000000) != 0 && (menuSlots[2] & 0x800000) == 0) {
                graphics.setColor(8593490);
                graphics.fillRect(Screen.viewX + 2, Screen.viewY + 2, Screen.viewW - 4, Screen.viewH - 4);
            }
            // Bit 0x200 keeps repaint bit 0x20 set across frames.
            if ((menuSlots[2] & 0x200) == 0) {
                menuSlots[2] &= ~0x20;
            }
        }
        // Without a full-paint request the rest stays as last drawn.
        if ((menuSlots[2] & 0x40) == 0) {
            return;
        }
        if ((menuSlots[2] & 0x400) != 0) {
            paintMenuItems(graphics);
        }
        if ((menuSlots[2] & 8) != 0 && menuSlots[6] != -1) {
            if ((menuSlots[2] & 0x80) != 0) {
                // Slot 11 is the slide step, 2048 in state 4: it drops by 16 per frame and wraps
                // to 256 below 1, and slot 10 adds it up to the cap 39936. The image offset is
                // (39936 - slot 10) >> 8, so it shrinks to 0. Example: the first frame after slot
                // 11 = 2048 adds 2032.
                menuSlots[11] -= 16;
                if (menuSlots[11] < 1) {
                    menuSlots[11] = 256;
                }
                menuSlots[10] += menuSlots[11];
                if (menuSlots[10] > 39936) {
                    menuSlots[10] = 39936;
                }
                int imageWidth = menuSprites[1].frames[0].getWidth();
                Screen.drawSlideIn(graphics, Screen.viewX + ((Screen.viewW - imageWidth) >> 1), Screen.viewY, menuSprites[1], 2, (39936 - menuSlots[10]) >> 8, menuSlots[11] >> 2, 8);
            } else {
                Screen.drawSpriteAligned(graphics, menuSprites[1], (byte) menuSlots[35]);
            }
        }
        if (menuSlots[5] != -1) {
            // Slot 5 is the title text and slot 42 its alignment: 15 centres it in the view, 11
            // centres it horizontally at y 38, any other value places it in a 120-pixel area
            // starting 182 from the right edge. Example: view width 240 and text width 80 give x
            // 58 + 20 = 78.
            int textWidth = Screen.textWidth(menuSlots[4], menuSlots[5]);
            if (menuSlots[42] == 15) {
                Screen.drawText(graphics, menuSlots[5], Screen.viewW >> 1, Screen.viewH >> 1, 15, 0, 0, menuSlots[4]);
            } else {
                int textX;
                if (menuSlots[42] == 11) {
                    textX = (Screen.viewW - textWidth) >> 1;
                } else {
                    textX = Screen.viewW - 182;
                    if (120 > textWidth) {
                        textX += (120 - textWidth) >> 1;
                    }
                }
                Screen.drawText(graphics, menuSlots[5], textX, 38, 0, 0, 0, menuSlots[4]);
            }
        }
        if ((menuSlots[2] & 0x4000) != 0) {
            runListPhase(2, graphics);
        } else if ((menuSlots[2] & 0x8000) != 0) {
            runEntryPhase(2, graphics);
        }
        if ((menuSlots[2] & 0x800) != 0) {
            paintMenuItems(graphics);
        }
        // Soft-key icons need both bits 0x200000 and 0x400000. Slot 3 bit 1 shows the right icon;
        // bits 4 or 8 choose one left icon, otherwise bit 2 another.
        if ((menuSlots[2] & 0x600000) == 0x600000) {
            if ((menuSlots[3] & 1) != 0) {
                Util.drawRegion(graphics, menuSprites[0], menuSlots[33], menuSlots[38] - 24, 20, 0x6c, 0, 24, 24, 0);
            }
            if ((menuSlots[3] & 12) != 0) {
                Util.drawRegion(graphics, menuSprites[0], menuSlots[34], menuSlots[38] - 24, 20, 0xcc, 0, 24, 24, 0);
            } else if ((menuSlots[3] & 2) != 0) {
                Util.drawRegion(graphics, menuSprites[0], menuSlots[34], menuSlots[38] - 24, 20, 0x84, 0, 24, 24, 0);
            }
        }
        // Without bit 0x100 the full paint happens once; later frames skip it until input or a
        // repaint request sets bit 0x40 again.
        if ((menuSlots[2] & 0x100) == 0) {
            menuSlots[2] &= ~0x40;
        }
        // Bit 0x20000 raises accept right after painting; updateMenu still waits for GameCanvas
        // flag 0x40, which this paint set.
        if ((menuSlots[2] & 0x20000) != 0) {
            menuSlots[2] |= 2;
        }
    }

    /**
     * Handles at most one key press per call and returns true only when handleEvent consumed it
     * with GameCanvas.pendingState at -1.
     */
    public static boolean handleInput() {
        if (!Screen.keyPressed) {
            return false;
        }
        // The press is consumed even when no menu is active, so it cannot act later.
        Screen.keyPressed = false;
        if (menuSlots == null || (menuSlots[2] & 1) == 0) {
            return false;
        }
        // Bit 0x40000 lets handleEvent see the raw key code first; if it consumes the key, the
        // default handling below is skipped.
        if ((menuSlots[2] & 0x40000) != 0 && handleEvent(Screen.keyCode, false, false)) {
            return GameCanvas.pendingState == -1;
        }
        boolean handled = false;
        if ((menuSlots[2] & 0x4000) != 0) {
            handled = runListPhase(3, null);
        } else if ((menuSlots[2] & 0x8000) != 0) {
            handled = runEntryPhase(3, null);
        }
        if (!handled) {
            // Key -6: slot 3 bits 2 or 4 request back, otherwise bit 8 requests accept.
            if (Screen.keyCode == -6) {
                if ((menuSlots[3] & 6) != 0) {
                    menuSlots[2] |= 4;
                } else if ((menuSlots[3] & 8) != 0) {
                    if (itemCodes != null) {
                        // The target is the selected item's high byte cast to a signed byte.
                        // Example: item 0x0712 leads to state 7, and a high byte 0xFF gives -1.
                        menuSlots[0] = (byte) (itemCodes[menuSlots[20]] >> 8);
                    }
                    menuSlots[2] |= 2;
                }
            } else if (Screen.keyCode == -7 || Screen.keyCode == 8) {
                if ((menuSlots[3] & 1) != 0) {
                    if (itemCodes != null) {
                        menuSlots[0] = (byte) (itemCodes[menuSlots[20]] >> 8);
                    }
                    menuSlots[2] |= 2;
                }
            } else if (Screen.keyBits == 2) {
                if ((menuSlots[2] & 0x4000) != 0) {
                    menuSlots[20]--;
                    if (menuSlots[20] <= 0) {
                        menuSlots[20] = 0;
                    }
                }
            } else if (Screen.keyBits == 4 && (menuSlots[2] & 0x4000) != 0) {
                menuSlots[20]++;
                if (menuSlots[20] >= menuSlots[14]) {
                    menuSlots[20] = menuSlots[14] - 1;
                }
            }
        }
        // Any key requests a full repaint so the new selection shows.
        menuSlots[2] |= 0x60;
        return false;
    }

    /**
     * Draws a framed row from 36-pixel tiles: a left cap, alternating middle tiles and the
     * mirrored cap at the right end. The width is rounded up to whole tiles, so width 100 uses
     * three tiles with one middle tile. An x0 of -1 centres the row; a selected row shifts 6
     * pixels right unless slot 15 shows a single row.
     */
    public static void drawMenuRow(Graphics graphics, int x0, int y0, int width, int height, boolean selected) {
        if (x0 == -1) {
            x0 = Screen.viewX + ((Screen.viewW - (((width + 36) - 1) / 36 * 36)) >> 1);
        }
        int cursorX = x0;
        if (selected && menuSlots[15] != 1) {
            cursorX += 6;
        }
        int middle = (((width + 36) - 1) / 36) - 2;
        Util.drawRegion(graphics, menuSprites[0], cursorX, y0, 20, 0, 0, 36, 36, 0);
        cursorX += 36;
        for (int step = 0; step < middle; step++) {
            Util.drawRegion(graphics, menuSprites[0], cursorX, y0, 20, 36 + ((step % 2) * 36), 0, 36, 36, 0);
            cursorX += 36;
        }
        Util.drawRegion(graphics, menuSprites[0], cursorX, y0, 20, 0, 0, 36, 36, Sprite.TRANS_MIRROR);
    }

    /**
     * Runs the setup for the current state while applyLayout builds it, and returns the item-list
     * code, replaced for some states. Case 20 falls through into case 8's setup.
     */
    public static int applyState(int code) {
        switch (GameCanvas.currentState) {
            case 2:
                // saveFlags bit 1 picks where accept leads: state 3 when set, 0x11 when clear.
                if ((saveFlags & 1) != 0) {
                    menuSlots[0] = 3;
                } else {
                    menuSlots[0] = 0x11;
                }
                break;
            case 4:
                if ((saveFlags & 1) != 0) {
                    saveFlags &= ~1;
                }
                // The list code depends on the launch link and saveFlags bit 2: both give 4, the
                // link alone 3, the bit alone 2, neither 1.
                if (launchUrl != null) {
                    if ((saveFlags & 2) != 0) {
                        code = 4;
                    } else {
                        code = 3;
                    }
                } else if ((saveFlags & 2) != 0) {
                    code = 2;
                } else {
                    code = 1;
                }
                // 2048 is the header slide-in step and 0x85 the start of the key sequence that
                // handleEvent matches.
                menuSlots[11] = 2048;
                menuSlots[40] = 0x85;
                // Bit 0x100000 lets updateMenu call tickAnimation every tick.
                menuSlots[2] |= 0x100000;
                animStep = 4;
                break;
            case 6:
                code = 11;
                setOptionLabels(5, 1, 0);
                break;
            case 7:
                Screen.setParam(0, 0, Screen.readInt(saveBuffer, 9), null, 0, 0);
                break;
            case 9:
                break;
            case 14:
                // Slot 0 is used; bit 0 of its first byte decides whether its stored data is
                // reloaded or a fresh save is written.
                saveSlot = 0;
                if ((readSaveField(saveSlot, 0, 8) & 1) != 0) {
                    reloadSave();
                } else {
                    saveFlags &= ~2;
                    resetSave();
                    flushSave();
                }
                break;
            case 16:
                // refreshItems shows every option as text entry 1 while itemCodes is null.
                refreshItems(0, 0);
                break;
            case 17:
                code = 0x17;
                break;
            case 18:
                Screen.setParam(0, 0, Screen.readInt(saveState, 5), null, 0, 0);
                break;
            case 20:
                // Flag 0x4000 sends back to state 4 once; it is cleared so later visits keep the
                // stored back target.
                if ((GameCanvas.stateFlags & 0x4000) != 0) {
                    menuSlots[1] = 4;
                    GameCanvas.stateFlags &= ~0x4000;
                }
            case 8:
                // The application's name, version and vendor are passed to Screen.setParam in that
                // order, and slot 18, the page start read by paintMenuItems, restarts at 0.
                String appName = GameCanvas.mainApp.getAppProperty("MIDlet-Name");
                Screen.setParam(0, 0, 0, appName.toCharArray(), 0, appName.length());
                String appVersion = GameCanvas.mainApp.getAppProperty("MIDlet-Version");
                Screen.setParam(0, 0, 0, appVersion.toCharArray(), 0, appVersion.length());
                String appVendor = GameCanvas.mainApp.getAppProperty("MIDlet-Vendor");
                Screen.setParam(0, 0, 0, appVendor.toCharArray(), 0, appVendor.length());
                menuSlots[18] = 0;
                break;
            case 24:
                // Phase 0x17 or 12 selects list 15, other phases list 14.
                if (phase != 0x17 && phase != 12) {
                    code = 14;
                } else {
                    code = 15;
                }
                // Bit 0x10000000 makes layoutList size a panel around the list; states above 23
                // get it through the default case too.
                menuSlots[2] |= 0x10000000;
                break;
            case 26:
                code = 18;
                setOptionLabels(1, 0, 0);
                menuSlots[2] |= 0x10000000;
                break;
            default:
                if (GameCanvas.currentState > 23) {
                    menuSlots[2] |= 0x10000000;
                }
                break;
        }
        return code;
    }

    /**
     * State-specific key handling. It is reached with code 0 from list input, or with a key code
     * from handleInput. accept and back are the accept key (-7 or 8) and the back key (-6) as
     * seen by runListPhase. Returns true when the key was consumed. Keys are ignored while the
     * state 4 loading animation runs.
     */
    public static boolean handleEvent(int code, boolean accept, boolean back) {
        if (animStep != 0) {
            return false;
        }
        switch (GameCanvas.currentState) {
            default:
                break;
            // States 28 and 29 set the level phase on accept, 2 or 6, which tickGame acts on.
            case 28:
                if (accept) {
                    phase = 2;
                }
                break;
            case 29:
                if (accept) {
                    phase = 6;
                }
                break;
            case 27:
                if (accept) {
                    // Phase 2 with phaseFlags bit 2 makes tickGame leave to state 15 instead of 4.
                    phase = 2;
                    phaseFlags |= 2;
                }
                break;
            case 9:
                break;
            case 17:
                if (accept) {
                    // Accept turns sound off, back turns it on.
                    Util.setSoundEnabled(false);
                    GameCanvas.setEndOfMedia(true);
                } else if (back) {
                    Util.setSoundEnabled(true);
                }
                break;
            case 4:
                if (code == 0) {
                    // Slot 40 walks menuIndex from 0x85, and menuIndex[0x84] holds the sequence
                    // length. A wrong key restarts at 0x85 and is checked again, so it can begin a
                    // new attempt. Example: length 3 matches indices 0x85 to 0x87; after the third
                    // match slot 40 is 0x88, above 0x87, and accept leads to state 0x10.
                    if (Screen.keyBits != menuIndex[menuSlots[40]]) {
                        menuSlots[40] = 0x85;
                    }
                    if (Screen.keyBits == menuIndex[menuSlots[40]]) {
                        menuSlots[40]++;
                        if (menuSlots[40] > 0x84 + menuIndex[0x84]) {
                            menuSlots[0] = 0x10;
                            menuSlots[2] |= 2;
                            return true;
                        }
                    }
                }
                // Accept on item 1 while a launch link exists sets state -1 and opens the link.
                if ((code == -7 || code == 8) && launchUrl != null && menuSlots[20] == 1) {
                    GameCanvas.pendingState = -1;
                    launchPlatform(GameCanvas.mainApp, launchUrl);
                    return true;
                }
                break;
            case 6:
            case 26:
                int onIndex, offIndex, labelMask;
                // State 6 patches sound and style labels from entry 1; state 26 patches only the
                // sound label from entry 0.
                if (GameCanvas.currentState == 6) {
                    labelMask = 5;
                    onIndex = 0;
                } else {
                    labelMask = 1;
                    onIndex = 1;
                }
                offIndex = onIndex == 0 ? 1 : 0;
                // Back restores state 26's unpatched text, and both states store the save.
                if (back) {
                    if (onIndex != 0) {
                        setOptionLabels(labelMask, offIndex, 3);
                    }
                    storeSave();
                } else if ((Screen.keyBits & 0x18) != 0 && (Screen.keyBits & 6) == 0) {
                    menuSlots[2] |= 0x40;
                    int itemText = itemCodes[menuSlots[20]] & 0xFF;
                    int optionText = offIndex + 2;
                    if (itemText == optionText++) {
                        boolean busy = Util.toggleSound();
                        // In state 6 the menu track is requested again when toggleSound returns
                        // false.
                        if (onIndex == 0 && !busy) {
                            requestMusic(menuSlots[26], 6);
                        }
                        setOptionLabels(labelMask, offIndex, 2);
                        // Mode 4 remeasures item widths because the label text changed.
                        runListPhase(4, null);
                    }
                    // The style item cycles styleEntry through 5-9 in either direction. The text
                    // buffer is released before the reload because the reload replaces Screen's
                    // text arrays. loadTextBuffer then takes the new arrays and reallocates the
                    // copy at their length.
                    if (onIndex == 0 && itemText == optionText++) {
                        if ((Screen.keyBits & 8) != 0) {
                            styleEntry--;
                            if (styleEntry < 5) {
                                styleEntry = 9;
                            }
                        } else {
                            styleEntry++;
                            if (styleEntry > 9) {
                                styleEntry = 5;
                            }
                        }
                        releaseTextBuffer();
                        Screen.styleIndex = styleEntry - 5;
                        GameCanvas.loadStatusText();
                        Util.collectGarbage();
                        loadTextBuffer();
                        setOptionLabels(labelMask, offIndex, 0);
                        runListPhase(4, null);
                        GameCanvas.stateFlags |= 0x100000;
                    }
                    return true;
                }
                break;
            case 16:
                if (back) {
                    // Back passes the level choice and four toggles to setStartOptions; a choice n
                    // of 1 or more becomes n + 10, 0 stays 0, so 3 gives 13. A toggle is on when
                    // its item's high byte is 1.
                    setStartOptions(menuSlots[11] + (menuSlots[11] >= 1 ? 10 : 0), ((itemCodes[1] & 0xFF00) >> 8) == 1, ((itemCodes[2] & 0xFF00) >> 8) == 1, ((itemCodes[3] & 0xFF00) >> 8) == 1, ((itemCodes[4] & 0xFF00) >> 8) == 1);
                } else if ((Screen.keyBits & 0x18) != 0 && (Screen.keyBits & 6) == 0) {
                    menuSlots[2] |= 0x40;
                    int itemIndex = menuSlots[20];
                    if (itemIndex > 0) {
                        // Items 1-4 are toggles: left stores 0 and right 1 in the high byte,
                        // keeping the text byte.
                        itemCodes[itemIndex] = (short) ((((Screen.keyBits & 8) != 0 ? 0 : 1) << 8) + (itemCodes[itemIndex] & 0xFF));
                        refreshItems(menuSlots[11], 2);
                    } else {
                        // Item 0 moves the level choice in slot 11 within 0-55.
                        if ((Screen.keyBits & 8) != 0) {
                            menuSlots[11]--;
                            if (menuSlots[11] < 0) {
                                menuSlots[11] = 0;
                            }
                        } else {
                            menuSlots[11]++;
                            if (menuSlots[11] >= 56) {
                                menuSlots[11] = 55;
                            }
                        }
                        refreshItems(menuSlots[11], 2);
                    }
                }
                break;
            case 3:
                if (accept) {
                    // styleEntry stays at 5 + style, the same 5-9 range that the options cycle uses.
                    Screen.styleIndex = menuSlots[20];
                    styleEntry = 5 + Screen.styleIndex;
                    GameCanvas.loadStatusText();
                    Util.collectGarbage();
                }
                break;
            case 10:
                if (accept && menuSlots[20] == 1) {
                    // Accept on item 1 clears bit 0 of the first save byte and writes the save.
                    saveState[0] &= ~1;
                    flushSave();
                }
                break;
        }
        return false;
    }

    /**
     * Spreads the state 4 loading over ticks. Step 3 loads the actor animation and step 2 the map
     * and scroll positions. Only one step runs per tick, so the loading bar in paintMenu can show
     * progress between them.
     */
    public static void tickAnimation() {
        if (GameCanvas.currentState == 4 && animStep != 0) {
            if (animStep == 3) {
                menuSlots[43] = Screen.acquire(43, -1, 3);
                actors[1].animData = (byte[]) Screen.resources[menuSlots[43]];
                actors[1].init();
                actors[1].setAnimation(0);
            } else if (animStep == 2) {
                Screen.loadMap(149, 0, -50, false);
                if (Screen.layerCount > 1) {
                    // With a back layer, it is scrolled by an offset built from field 5 of both
                    // layers' records and the view height; the main layer goes to 0, 0.
                    Screen.scrollLayer(Screen.backLayer, 0, Screen.layerData[(22 * Screen.backLayer) + 5] - Screen.viewH + Screen.layerData[(22 * Screen.mainLayer) + 5], true, true);
                }
                Screen.scrollLayer(Screen.mainLayer, 0, 0, true, false);
            }
            // animStep 4 and 1 do no work, so the bar shows the empty and the full state for one
            // tick each.
            animStep--;
        }
    }

    /**
     * Draws a state's extra content: text pages for states 8 and 20, the loaded map and animated
     * actor for state 4.
     */
    public static void paintMenuItems(Graphics graphics) {
        int textAdvance = Screen.lineHeight(menuSlots[4]);
        switch (GameCanvas.currentState) {
            default:
                break;
            case 8:
            case 20:
                // Slot 18 is the first text entry of the page; past the end it is clamped to the
                // last entry and back is requested, which leaves the menu.
                int start = menuSlots[18];
                if (start < 0) {
                    start = 0;
                } else if (start >= Screen.textIndex.length) {
                    start = Screen.textIndex.length - 1;
                    menuSlots[2] |= 4;
                }
                int first = start;
                int length = 0;
                // A page runs until an entry whose first character is '$'. Example: entries A, B,
                // $, C show A and B as one page, and the next page starts at index 3.
                while (start < Screen.textIndex.length && Screen.textChars[Screen.textIndex[start] & 0xFFFF] != '$') {
                    start++;
                    length++;
                }
                // Pages advance every 32 ticks.
                if (Screen.ticks != 0 && (Screen.ticks % 32) == 0) {
                    menuSlots[18] = start + 1;
                }
                // A null Graphics only measures, returning the line count used to centre the page
                // vertically.
                int lineCount = Screen.drawText(null, first, 0, 0, 11, (length << 24) | Screen.viewW, 0, 0);
                Screen.drawText(graphics, first, Screen.viewW >> 1, (Screen.viewH - (textAdvance * lineCount)) >> 1, 11, (length << 24) | Screen.viewW, 0, 0);
                break;
            case 4:
                if (Screen.layerCount > 1) {
                    Screen.paintLayer(Screen.backLayer, graphics, 0, 0, false);
                }
                Screen.paintLayer(Screen.mainLayer, graphics, 0, 0, false);
                graphics.setColor(59135);
                graphics.fillRect(Screen.viewX, Screen.viewY, Screen.viewW, 0);
                graphics.setColor(14589067);
                graphics.fillRect(Screen.viewX, Screen.viewY + Screen.viewH - 50, Screen.viewW, 50);
                // The actor is centred 144 pixels above the view bottom and animated after
                // drawing.
                actors[1].drawAt(graphics, Screen.viewW >> 1, Screen.viewH - 144);
                actors[1].animate();
                break;
        }
    }

    /**
     * The text id is slot 9 + 0xef. A slot 9 of -1 keeps whatever text is loaded. Bit 0x80000000
     * adds a same-length copy that copyText uses to undo label patching.
     */
    public static void loadTextBuffer() {
        if (menuSlots[9] == -1) {
            return;
        }
        // Example: slot 9 of 5 loads text 0xf4.
        Screen.loadText((menuSlots[9] & 0xFF) + 0xef);
        textChars = Screen.textChars;
        textIndex = Screen.textIndex;
        if ((menuSlots[2] & 0x80000000) != 0) {
            textBuffer = new char[Screen.textChars.length];
        }
    }

    public static void releaseTextBuffer() {
        Screen.releaseText();
        textChars = null;
        textIndex = null;
        textBuffer = null;
    }

    /**
     * Sizes Screen's panel and places the soft-key icons at its corners, with the panel centred on
     * the screen. Example: screen width 240 and panelWidth 200 put the left icon at 20 and the
     * right at 196.
     */
    public static void setPanelPos(int width, int height, boolean clear) {
        Screen.setPanel(width, height, clear);
        int left = (Screen.screenW - panelWidth) >> 1;
        menuSlots[34] = left;
        menuSlots[33] = left + panelWidth - 24;
        menuSlots[38] = ((Screen.screenH - panelHeight) >> 1) + panelHeight;
    }

    /**
     * Copies Screen.textChars.length characters between Screen's text and textBuffer, so
     * textBuffer must exist and be at least that long; true saves, false restores.
     */
    public static void copyText(boolean toBuffer) {
        char[] dst, src;
        if (toBuffer) {
            dst = textBuffer;
            src = Screen.textChars;
        } else {
            dst = Screen.textChars;
            src = textBuffer;
        }
        for (int i = 0; i < Screen.textChars.length; i++) {
            dst[i] = src[i];
        }
    }

    /**
     * Patches option labels into text parameters. Mode 0 first saves the current text, and the
     * other modes first put the saved text back; mode 3 stops after that. Bit 1 of labels sets the
     * sound label: entry firstEntry when sound is off, firstEntry + 1 when on. Bit 4 of labels sets
     * the style label at entry styleEntry. Each text index entry holds the start offset in its low
     * 16 bits and the length above.
     */
    public static void setOptionLabels(int labels, int firstEntry, int mode) {
        if (mode == 0) {
            copyText(true);
        } else {
            copyText(false);
            if (mode == 3) {
                return;
            }
        }
        // Labels go into consecutive parameters from firstEntry + 2. Example: state 6 uses
        // firstEntry 1, so the sound label goes to parameter 3 and the style label to 4.
        int slot = firstEntry + 2;
        if ((labels & 1) != 0) {
            int pick = !Util.isSoundEnabled() ? firstEntry : firstEntry + 1;
            Screen.setParam(slot++, 0, 0, Screen.textChars, Screen.textIndex[pick] & 0xFFFF, Screen.textIndex[pick] >> 16);
        }
        if ((labels & 4) != 0) {
            Screen.setParam(slot++, 0, 0, Screen.textChars, Screen.textIndex[styleEntry] & 0xFFFF, Screen.textIndex[styleEntry] >> 16);
        }
    }

    /**
     * Patches state 16's level choice and its four toggle labels into text parameters. Mode 0
     * saves the text first and other modes restore it, so patches never stack.
     */
    public static void refreshItems(int index, int mode) {
        if (mode == 0) {
            copyText(true);
        } else {
            copyText(false);
        }
        // rowAndColumn splits the choice into row and column, both passed to parameter 3. Example:
        // 13 gives row 2, column 2.
        int packed = rowAndColumn(index);
        Screen.setParam(3, 0, packed >> 16, null, 0, 0);
        Screen.setParam(3, 0, packed & 0xFFFF, null, 0, 0);
        for (int slot = 1; slot < 5; slot++) {
            int pick;
            if (itemCodes != null) {
                // Toggles whose high byte is 0 use text entry 1, others entry 2.
                pick = ((itemCodes[slot] & 0xFF00) >> 8) == 0 ? 1 : 2;
            } else {
                pick = 1;
            }
            Screen.setParam(3 + slot, 0, 0, Screen.textChars, Screen.textIndex[pick] & 0xFFFF, Screen.textIndex[pick] >> 16);
        }
    }

    /**
     * Handles a scrolling text block: mode 0 lays it out, mode 2 draws it with scroll hints, mode
     * 3 scrolls one line. It returns false, so handleInput still applies its default keys.
     */
    public static boolean runEntryPhase(int mode, Graphics graphics) {
        if (mode == 0) {
            menuSlots[16] = 0;
            // The text width leaves 36 pixels plus the side margin in slot 36 on both sides.
            menuSlots[17] = Screen.viewW - 36 - (menuSlots[36] * 2);
            menuSlots[14] = Screen.drawText(null, menuSlots[13], 0, 0, 11, 0xFF000000 | menuSlots[17], 0, menuSlots[4]);
            int visibleRows = layoutList(0);
            // Slot 14 becomes the largest scroll offset. Example: 20 lines with 8 visible allow
            // offsets 0 to 12.
            menuSlots[14] -= visibleRows;
            // Slot 11 is the packed draw format: 0xFF in the top byte, visible rows in bits 16-23,
            // the width below.
            menuSlots[11] = 0xFF000000 | ((visibleRows & 0xFF) << 16) | menuSlots[17];
        } else {
            if (mode == 2) {
                Screen.drawText(graphics, menuSlots[13], (Screen.viewW >> 1) - 1, menuSlots[19], 11, menuSlots[11], menuSlots[16], menuSlots[4]);
                // The up hint shows once scrolled down and the down hint while lines remain below.
                if (menuSlots[16] > 0) {
                    Screen.drawChar(graphics, '\u00b2', Screen.viewW - menuSlots[44] - Screen.drawChar(null, '\u00b2', 0, 0, menuSlots[4], -1), menuSlots[31] - 4 + menuSlots[45], menuSlots[4], -1);
                }
                if (menuSlots[16] < menuSlots[14]) {
                    Screen.drawChar(graphics, '\u00b0', Screen.viewW - menuSlots[44] - Screen.drawChar(null, '\u00b0', 0, 0, menuSlots[4], -1), (Screen.viewH - menuSlots[32] - 4) - menuSlots[45] - 12 - 1, menuSlots[4], -1);
                }
            } else if (mode == 3) {
                if (Screen.keyBits == 2) {
                    if (menuSlots[16] > 0) {
                        menuSlots[16]--;
                    }
                } else if (Screen.keyBits == 4 && menuSlots[16] < menuSlots[14]) {
                    menuSlots[16]++;
                }
            }
        }
        return false;
    }

    /**
     * Handles a selectable list: modes 0 and 4 measure it, mode 2 draws it, mode 3 passes keys to
     * handleEvent. Mode 0 also resets the selection and item count; mode 4 only remeasures.
     */
    public static boolean runListPhase(int mode, Graphics graphics) {
        // A row is the line height plus the item margin in slot 37 above and below.
        int rowStep = (2 * menuSlots[37]) + Screen.lineHeight(menuSlots[4]);

        if (mode == 0 || mode == 4) {
            if (mode == 0) {
                // Slot 21 is the gap between rows; framed rows overlap by 6 pixels.
                menuSlots[21] = (menuSlots[2] & 0x800000) != 0 ? -6 : 0;
                menuSlots[20] = 0;
                menuSlots[14] = itemCodes.length;
            }
            menuSlots[17] = 0;
            for (int item = 0; item < itemCodes.length; item++) {
                // Slot 17 becomes the widest item text plus both side margins.
                int itemWidth = Screen.textWidth(menuSlots[4], itemCodes[item] & 0xFF);
                if (itemWidth > menuSlots[17]) {
                    menuSlots[17] = itemWidth;
                }
            }
            menuSlots[17] += 2 * menuSlots[36];
            if ((menuSlots[2] & 0xC000000) != 0) {
                // Slot 46 adds 24 pixels for the selection arrows of bits 0x4000000 and 0x8000000.
                menuSlots[46] = 24;
            }
            // Plain lists are clamped to the view width; framed lists keep their width.
            if ((menuSlots[2] & 0x800000) == 0) {
                int maxWidth = Screen.viewW - (2 * menuSlots[36]);
                if (maxWidth < menuSlots[17]) {
                    menuSlots[17] = maxWidth;
                }
            }
            layoutList(menuSlots[37]);
        } else if (mode == 2) {
            int selectedY = 0;
            // The window starts so the selection is its last row once it passes the visible count.
            // Example: 4 visible rows and selection 6 start at item 3, showing 3 to 6.
            int first = menuSlots[20] < menuSlots[15] ? 0 : (menuSlots[20] - menuSlots[15]) + 1;
            int listWidth;
            int listX;
            int rowHeight;
            if ((menuSlots[2] & 0x800000) == 0) {
                listWidth = menuSlots[17] + menuSlots[46];
                listX = (Screen.viewW - listWidth) >> 1;
                rowHeight = rowStep;
            } else {
                // Framed lists round the width up to whole 36-pixel tiles and use 36-pixel rows.
                listWidth = (((menuSlots[17] + menuSlots[46] + 36) - 1) / 36) * 36;
                listX = (Screen.viewW - listWidth) >> 1;
                rowHeight = 36;
                int rowY = menuSlots[19];
                if ((menuSlots[2] & 0x800000) != 0) {
                    int idx = first;
                    int row = 0;
                    while (row < menuSlots[15] && idx < itemCodes.length) {
                        if (idx == menuSlots[20]) {
                            selectedY = rowY;
                        } else {
                            drawMenuRow(graphics, Screen.viewX + listX, Screen.viewY + rowY, listWidth, rowHeight, idx == menuSlots[20]);
                        }
                        idx++;
                        row++;
                        rowY += rowHeight + menuSlots[21];
                    }
                    // The selected frame is drawn last so it lies on top of its neighbours.
                    drawMenuRow(graphics, Screen.viewX + listX, Screen.viewY + selectedY, listWidth, rowHeight, true);
                }
            }
            int startY = menuSlots[19];
            int idx = first;
            int row = 0;
            while (row < menuSlots[15] && idx < itemCodes.length) {
                if (idx == menuSlots[20]) {
                    selectedY = startY;
                } else {
                    // Unselected texts are drawn here; the selected one is drawn after the
                    // highlight so it stays visible.
                    Screen.drawText(graphics, itemCodes[idx] & 0xFF, (Screen.viewW >> 1) - 1, startY + menuSlots[37], 11, 0, 0, menuSlots[4]);
                }
                idx++;
                row++;
                startY += rowHeight + menuSlots[21];
            }

            // Framed lists with more than one item shift the selected text and arrows 6 pixels,
            // matching drawMenuRow's shift.
            int arrowShift = ((menuSlots[2] & 0x800000) != 0 && menuSlots[14] > 1) ? 6 : 0;
            if ((menuSlots[2] & 0xC000000) != 0) {
                if ((menuSlots[2] & 0x4000000) != 0) {
                    Screen.drawChar(graphics, '\u00b1', (listX + arrowShift) + 1, selectedY + menuSlots[37], 0, -1);
                } else {
                    // The two arrows at the row ends move 2 pixels in and out as bit 1 of
                    // Screen.ticks changes.
                    Screen.drawChar(graphics, '\u00b3', (listX + arrowShift) + (Screen.ticks & 2), selectedY + menuSlots[37], 0, -1);
                    Screen.drawChar(graphics, '\u00b1', ((listX + arrowShift) + listWidth) - 12 - (Screen.ticks & 2), selectedY + menuSlots[37], 0, -1);
                }
            } else if (menuSlots[14] > 1) {
                graphics.setColor(menuSlots[8]);
                graphics.fillRect(Screen.viewX + 2, Screen.viewY + selectedY, Screen.viewW - 4, rowHeight);
            }
            Screen.drawText(graphics, itemCodes[menuSlots[20]] & 0xFF, arrowShift + (Screen.viewW >> 1) - 1, selectedY + menuSlots[37], 11, 0, 0, menuSlots[4]);

            // Scroll hints appear only when some items are hidden, and blink off one tick in 20.
            if (menuSlots[15] != itemCodes.length && Screen.ticks % 20 != 0) {
                if (first > 0) {
                    Screen.drawChar(graphics, '\u00b2', 0, (menuSlots[19] - 4) - ((12 + 2 * menuSlots[45])), 0, Screen.viewW);
                }
                if (menuSlots[20] < itemCodes.length - 1) {
                    Screen.drawChar(graphics, '\u00b0', 0, ((startY + menuSlots[45]) + 4), 0, Screen.viewW);
                }
            }
        } else if (mode == 3) {
            return handleEvent(0, Screen.keyCode == -7 || Screen.keyCode == 8, Screen.keyCode == -6);
        }
        return false;
    }

    /**
     * Sets slot 19, the list's top y, and returns the visible row count; with bit 0x10000000 it
     * also sizes the panel. A slot 15 of 0 means all items are visible.
     */
    public static int layoutList(int margin) {
        int rowHeight = (2 * margin) + Screen.lineHeight(menuSlots[4]);
        menuSlots[19] = 0;

        if (menuSlots[15] == 0) {
            menuSlots[15] = menuSlots[14];
        }
        if ((menuSlots[2] & 0x10000000) != 0) {
            // The panel width is rounded to an even number. Example: 101 wide gives (105 >> 1) <<
            // 1 = 104.
            int width = (menuSlots[17] + menuSlots[46] + 4) >> 1;
            menuWidth = width << 1;
            menuHeight = (menuSlots[15] * rowHeight) + 4;
            setPanelPos(menuWidth, menuHeight, false);
        }

        int visible = menuSlots[15];
        int stepSize = (menuSlots[2] & 0x800000) != 0 ? 36 : rowHeight;
        // Height of all rows without the gap after the last.
        int totalHeight = (menuSlots[14] * (stepSize + menuSlots[21])) - menuSlots[21];
        int available = (Screen.viewH - menuSlots[31]) - menuSlots[32];

        // When rows overflow the space, or slot 15 shows fewer than all, room for two scroll hints
        // is reserved and the visible count recomputed. Example: 200 pixels available, step 30,
        // gap 0 and slot 45 of 0 reserve 24 and fit (200 - 24) / 30 = 5 rows.
        if (totalHeight > available || menuSlots[14] > menuSlots[15]) {
            int fitSpace;
            if (totalHeight > available) {
                fitSpace = (2 * (12 + (2 * menuSlots[45])));
                visible = (available - fitSpace) / (stepSize + menuSlots[21]);
                if (visible > menuSlots[15]) {
                    visible = menuSlots[15];
                } else {
                    menuSlots[15] = visible;
                }
            } else {
                fitSpace = (2 * (12 + (2 * menuSlots[45])));
                visible = menuSlots[15];
            }
            // The list moves down below the top scroll hint.
            menuSlots[19] += 12 + (2 * menuSlots[45]);
            totalHeight = fitSpace + ((visible * (stepSize + menuSlots[21])) - menuSlots[21]);
        }

        // Alignment 14 puts the list at the bottom; other values centre it in the space below the
        // top reserve.
        if (menuSlots[41] == 14) {
            menuSlots[19] += (Screen.viewH - (menuSlots[32] + totalHeight));
        } else {
            menuSlots[19] += menuSlots[31] + (((available - totalHeight) / 2) + margin);
        }
        return visible;
    }

    public static int[] entityStats, objectTraits;
    public static short[] pieceTable, spriteTable, entityTable, objectTable;
    public static byte[] soundData, tileData;
    public static short[] actionTable, levelData;
    public static byte[] portraitIds, cueTable;
    /**
     * Next loading step runStage runs; stages 0-4 build a level over successive ticks and
     * renderFrame shows them as progress.
     */
    public static int stage;
    public static char[] saveChars;
    public static int[] saveInts;
    /**
     * actors[0] is the Player and 1-16 are Entity objects, all created by initSprites.
     */
    public static Actor[] actors;
    public static SpriteSheet[] icons;
    /**
     * pieceHandles maps a piece index to a Screen resource index, -1 when none; spawnData is the
     * block passed to the player's setup.
     */
    public static int[] pieceHandles, spawnData;
    public static short[] startX, startY;
    /**
     * Item records parallel to startX and startY. itemFlags bits 1 and 0x10 block spawning, bit 2
     * marks a spawned actor whose index is in bits 16-23, bit 4 marks the item inside a visible
     * region this update, the kind sits in bits 24-31 and the kind index in bits 8-15.
     */
    public static int[] itemFlags, itemHealth, itemParams;
    /**
     * Effect ring buffer filled by enqueue and drained by drawQueue; a queuePos of -1 marks a free
     * slot.
     */
    public static int[] queuePos, queueMeta;
    public static int queueHead, popupCount, queueCount;
    /**
     * phase selects tickGame's behaviour, roundFlags and phaseFlags carry requests between ticks
     * and frames, and overlayTimer counts down an overlay set by setOverlay.
     */
    public static int roundFlags, phaseFlags, phase, overlayTimer;
    public static Player player;
    /**
     * Draw entries packed as slot << 24, kind << 16 and a signed screen depth in the low 16 bits;
     * updateActors fills them and drawSorted orders them.
     */
    public static int[] drawList;
    /**
     * pendingCode is a cue code to play once idleTimer runs out, -1 for none.
     */
    public static int drawCount, pendingCode, idleTimer;
    public static SpriteSheet[] portraits;
    public static int portraitX;
    public static char[] levelChars;
    public static int[] levelInts;
    public static int levelFlags;
    public static int[] particles;
    public static int lastCode, scoreTotal, shadowColor, timeBudget;
    /**
     * Six shorts read by drawTopBar: 0 an actor index and 1 a sprite entry for the second bar's
     * icon, 2 that bar's fill and 3 its length, 4 and 5 the numerator and denominator of the small
     * bar.
     */
    public static short[] playerStats;
    public static int cueAccum, elapsedTime;
    public static boolean onLink, menuOpen;
    public static int shownLevel, rating, waveOffset, cursorOffsetY;
    /**
     * Pending increases per stat on the stat screen (phase 13), added to save bytes 30-32 once
     * confirmed.
     */
    public static int[] levelSlots;
    public static int pendingExit;
    public static SpriteSheet overlayImage, marker;
    public static int frameCounter, barWidth, barFill, panelWidth, panelHeight, markIndex, stageTimer;
    /**
     * saveSource is the bit table with per-level bases and cue flags, saveState the live slot,
     * saveBuffer the stored record behind a 13-byte header.
     */
    public static byte[] saveSource, saveState, saveBuffer;
    public static int saveSize, saveTotal, saveSlot, cueBitsOffset, entityBitsOffset, levelBitsOffset;
    /**
     * saveFlags and styleEntry are stored in the save header; styleEntry stays in 5-9, with
     * Screen.styleIndex = styleEntry - 5.
     */
    public static int levelCount, cueBitCount, objectBitCount, entityBitCount, saveFlags, styleEntry;
    public static String launchUrl;
    /**
     * Start options set by setStartOptions and applied by resetSave.
     */
    public static boolean cheatExtra, cheatLowerCounter, cheatCoins, cheatUpperCounter;
    public static int startLevel;
    /**
     * Resource path and prefixes read by readLaunchUrl; only text starting with okPrefix, whose
     * rest differs from nullName, yields a link.
     */
    public static String resourcePath = "/gmg";
    public static String okPrefix = "t\r\n";
    public static String failPrefix = "f\r\n";
    public static String nullName = "Null";

    /**
     * Loads the level tables and a text block, then initSprites allocates the actor and handle
     * arrays that loadPieces fills, so the two calls must stay in this order.
     */
    public static void loadResources() {
        entityStats = Screen.loadInts(0x1d5);
        objectTraits = Screen.loadInts(0x1dc);
        pieceTable = Screen.loadShorts(0x1d8);
        spriteTable = Screen.loadShorts(0x1dd);
        entityTable = Screen.loadShorts(0x1d4);
        objectTable = Screen.loadShorts(0x1db);
        soundData = Screen.loadBytes(0x1df);
        tileData = Screen.loadBytes(0x1de);
        actionTable = Screen.loadShorts(0x1d2);
        levelData = Screen.loadShorts(0x1d6);
        cueTable = Screen.loadBytes(0x1d3);
        portraitIds = Screen.loadBytes(0x1d7);
        Screen.loadText(0xf4);
        // Text 0xf4 is kept here because Screen may later point at other text.
        saveChars = Screen.textChars;
        saveInts = Screen.textIndex;
        initSprites();
        loadPieces();
    }

    /**
     * Drops the tables and frees actors, icons and handles through freeSprites.
     */
    public static void unloadResources() {
        entityStats = null;
        objectTraits = null;
        pieceTable = null;
        spriteTable = null;
        entityTable = null;
        objectTable = null;
        soundData = null;
        tileData = null;
        actionTable = null;
        levelData = null;
        cueTable = null;
        portraitIds = null;
        saveChars = null;
        saveInts = null;
        freeSprites();
    }

    /**
     * Actor 0 is the player and actors 1-16 are entities; every entity loop indexes actors[1 + i].
     * pieceHandles holds resource indices, with -1 for none.
     */
    public static void initSprites() {
        icons = new SpriteSheet[2];
        pieceHandles = new int[66];
        spawnData = new int[12];
        actors = new Actor[17];
        actors[0] = new Player();
        for (int i = 0; i < 16; i++) {
            actors[1 + i] = new Entity(1 + i);
        }
        for (int i = 0; i < pieceHandles.length; i++) {
            pieceHandles[i] = -1;
        }
        releaseSlots(true);
    }

    /**
     * releaseSlots runs before the arrays are dropped because it walks them; actors are disposed
     * before their array is cleared.
     */
    public static void freeSprites() {
        releaseSlots(true);
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].dispose();
                    actors[i] = null;
                }
            }
        }
        actors = null;
        icons = null;
        pieceHandles = null;
        spawnData = null;
    }

    /**
     * Runs one loading stage per call while phase is 0, then advances stage: 0 the player and a
     * 10-entry effect queue, 1 the map and item arrays, 2 piece resources, 3 item records, 4 the
     * intro that sets a new phase. Stages 2 and 3 read map objects loaded in stage 1, and stage 3
     * fills the arrays allocItems sized.
     */
    public static void runStage() {
        switch (stage) {
            default:
                break;
            case 0:
                releaseSlots(false);
                initPlayer();
                allocQueue(10);
                break;
            case 1:
                prepareLevel();
                allocItems();
                break;
            case 2:
                loadLevelData(2);
                break;
            case 3:
                loadLevelData(3);
                break;
            case 4:
                playLevelIntro();
                break;
        }
        stage++;
    }

    /**
     * all=false keeps the first two icons and pieceHandles 0-2, which loadPieces acquires once per
     * session.
     */
    public static void releaseSlots(boolean all) {
        if (icons != null) {
            for (int i = (all ? 0 : 2); i < icons.length; i++) {
                Util.releaseSprite(icons[i]);
                icons[i] = null;
            }
        }
        if (pieceHandles != null) {
            for (int i = (all ? 0 : 3); i < pieceHandles.length; i++) {
                Screen.freeResource(pieceHandles[i], 3);
                pieceHandles[i] = -1;
            }
        }
    }

    /**
     * Loads the two icon sheets and acquires the first three pieces; pieceTable holds two shorts
     * per piece, resource id then argument, and these three use argument -1.
     */
    public static void loadPieces() {
        icons[0] = Util.loadSprite(61, 0);
        icons[1] = Util.loadSprite(94, 0);
        int pieceIndex = 0;
        for (int i = 0; i < 3; i++) {
            pieceHandles[i] = Screen.acquire(pieceTable[pieceIndex + 0], -1, 3);
            pieceIndex += 2;
        }
    }

    /**
     * Counts map records that can become items: type 0x8000 with a nonzero kind index in bits
     * 5-12, or type 0xc000 with bit 0x1000 clear. Records are five shorts each. The five arrays
     * are sized to this count and every entry starts with flag 1.
     */
    public static void allocItems() {
        int count = 0;
        for (int i = 0, offset = 0; i < Screen.objectCount; i++) {
            int kind = Screen.objects[offset] & 0xe000;
            if ((kind == 0x8000 && (Screen.objects[offset] & 0x1fe0) >> 5 != 0) || (kind == 0xc000 && (Screen.objects[offset] & 0x1000) == 0)) {
                count++;
            }
            offset += 5;
        }

        itemFlags = new int[count];
        itemHealth = new int[count];
        itemParams = new int[count];
        startX = new short[count];
        startY = new short[count];

        for (int i = 0; i < count; i++) {
            itemFlags[i] = 1;
        }

        // Entities are reinitialised for the new map.
        for (int i = 0; i < 16; i++) {
            Entity actor = (Entity) actors[1 + i];
            if (actor != null) {
                actor.init();
            }
        }
    }

    /**
     * Frees the level's resources and item arrays. When all is true it also frees pieceHandles 0-2
     * and releases the player.
     */
    public static void releaseRoundSlots(boolean all) {
        for (int i = 3; i < pieceHandles.length; i++) {
            Screen.freeResource(pieceHandles[i], 3);
            pieceHandles[i] = -1;
        }
        for (int i = 0; i < 16; i++) {
            if (actors[1 + i] != null) {
                actors[1 + i].release(all);
            }
        }
        if (all) {
            for (int i = 0; i < 3; i++) {
                Screen.freeResource(pieceHandles[i], 3);
                pieceHandles[i] = -1;
            }
            for (int i = 0; i < 1; i++) {
                if (actors[i] != null) {
                    actors[i].release(all);
                }
            }
        }
        itemFlags = null;
        itemHealth = null;
        itemParams = null;
        startX = null;
        startY = null;
    }

    /**
     * Scans map records for entities and objects the save has not marked: stage 2 acquires their
     * pieces, stage 3 writes their position, kind, health and save bit into the item arrays. A
     * selected record whose piece is -1 ends the scan.
     */
    public static void loadLevelData(int stageKind) {
        int found = 0;
        int saveBit = -1;
        int kindIndex = -1;
        int kind = -1;
        short piece = -1;
        short pieceArg = -1;
        int health = 0;
        int queued = 0;
        int offset = 0;
        int i = 0;
        while (i < Screen.objectCount) {
            // The top three bits of a record's first short give its type, the low 13 bits its
            // data.
            int record = Screen.objects[offset] & 0x1fff;
            scan: {
                switch (Screen.objects[offset] & 0xe000) {
                    case 0x8000:
                        // Entity kinds have four entityStats ints and sixteen entityTable shorts
                        // each; bit 1 of stats word 3 picks kind 2 over kind 1.
                        kindIndex = (record & 0x1fe0) >> 5;
                        if (kindIndex == 0) {
                            break scan;
                        }
                        if ((entityStats[kindIndex * 4 + 3] & 1) != 0) {
                            kind = 2;
                        } else {
                            kind = 1;
                        }
                        // The save bit is the level's entity base plus the record's low five bits.
                        saveBit = readSaveWordAt(readLevelByte(28) - 149, record & 0x1f);
                        // Kinds with stats bit 2 set round flag 0x400, and 0x800 too when the
                        // entity is already marked in the save.
                        if ((entityStats[kindIndex * 4 + 3] & 2) != 0) {
                            roundFlags |= 0x400;
                            phaseFlags &= ~0x4000;
                        }
                        if (Screen.testFlag(saveState, saveBit, 0, 1, entityBitsOffset)) {
                            if ((roundFlags & 0x400) != 0) {
                                roundFlags |= 0x800;
                            }
                            break scan;
                        }
                        piece = entityTable[kindIndex * 16 + 0];
                        pieceArg = piece == -1 ? -1 : pieceTable[piece * 2 + 1];
                        // Health is entity word 6 times 10.
                        health = entityTable[kindIndex * 16 + 6] * 10;
                        found = 1;
                        break;
                    case 0xc000:
                        kind = 3;
                        kindIndex = (record & 0xfc0) >> 6;
                        if ((objectTraits[kindIndex * 2 + 0] & 0x2000) != 0) {
                            break scan;
                        }
                        // Object bits are tested from byte 132, where loadSave places them after
                        // the fixed bytes.
                        saveBit = readSaveWord(readLevelByte(28) - 149, record & 0x3f);
                        if (Screen.testFlag(saveState, saveBit, 0, 1, 132)) {
                            break scan;
                        }
                        // Object kind 29 takes its piece from the action table entry named by the
                        // level's word 7, written into objectTable.
                        if (kindIndex == 29) {
                            short spawnRef = levelData[(readLevelByte(28) - levelData[0]) * 8 + 7];
                            if (spawnRef != -1) {
                                objectTable[kindIndex * 5 + 0] = actionTable[spawnRef * 12 + 0];
                            }
                        }
                        piece = objectTable[kindIndex * 5 + 0];
                        pieceArg = piece == -1 ? -1 : pieceTable[piece * 2 + 1];
                        health = 0;
                        found = 1;
                        break;
                    default:
                        break;
                }
                if (found != 0) {
                    found = 0;
                    if (piece == -1) {
                        return;
                    }
                    switch (stageKind) {
                        case 2:
                            if (pieceHandles[piece] == -1) {
                                pieceHandles[piece] = Screen.acquire(pieceTable[piece * 2 + 0], pieceArg, 3);
                            }
                            if (kind == 1) {
                                // Kind 1 entities also acquire the piece of the linked kind in
                                // word 9.
                                kindIndex = entityTable[kindIndex * 16 + 9];
                                if (kindIndex != -1) {
                                    piece = entityTable[kindIndex * 16 + 0];
                                    pieceArg = pieceTable[piece * 2 + 1];
                                    pieceHandles[piece] = Screen.acquire(pieceTable[piece * 2 + 0], pieceArg, 3);
                                }
                            }
                            break;
                        case 3: {
                            // The item starts at the record's horizontal centre, one pixel above
                            // its bottom edge.
                            int centerX = (Screen.objects[offset + 1] + Screen.objects[offset + 3]) >> 1;
                            int bottomY = Screen.objects[offset + 4] - 1;
                            startX[queued] = (short) centerX;
                            startY[queued] = (short) bottomY;
                            // Example: kind 1 with kind index 5 gives 0x01000500, which replaces
                            // the initial flag 1 so updateSprites may spawn it.
                            itemFlags[queued] = (kind & 0xff) << 24 | (kindIndex & 0xff) << 8;
                            itemHealth[queued] = health;
                            itemParams[queued] = saveBit;
                            queued++;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            i++;
            offset += 5;
        }
    }

    /**
     * Sets flag 1 on the actor's item, which stops updateSprites from spawning it again.
     */
    public static void markActor(Entity actor) {
        if (actor.trackIndex != -1) {
            itemFlags[actor.trackIndex] |= 1;
        }
    }

    /**
     * Streams entities around the camera: removes untracked actors far off view, marks items
     * inside visible regions, despawns tracked actors whose items left them while keeping their
     * state, and spawns items that entered.
     */
    public static void updateSprites() {
        int viewBase = 22 * Screen.mainLayer;
        // The view rectangle is widened by 108 pixels on each side, and downward by the size of a
        // negative player velY.
        int viewLeft = Screen.layerData[10 + viewBase] - 108;
        int viewTop = Screen.layerData[11 + viewBase] - 108;
        int viewRight = viewLeft + Screen.layerData[12 + viewBase] + 216;
        int viewBottom = viewTop + Screen.layerData[13 + viewBase] - (player.velY < 0 ? player.velY : 0) + 216;
        int i;

        for (i = 0; i < itemFlags.length; i++) {
            itemFlags[i] &= ~4;
        }
        for (i = 0; i < 16; i++) {
            Entity actor = (Entity) actors[1 + i];
            if (actor != null && actor.trackIndex == -1 && (actor.flags & 0x400) == 0) {
                int actorX = actor.posX >> 8;
                int actorY = actor.posY >> 8;
                if (viewRight < actorX || viewBottom < actorY || viewLeft > actorX || viewTop > actorY) {
                    // Removing the actor shown in the second top-bar bar sets its length to 0,
                    // which hides that bar.
                    if (actor.maxHealth >= playerStats[3] && playerStats[2] == actor.hitPoints) {
                        playerStats[3] = 0;
                    }
                    actor.remove();
                }
            }
        }

        // mark tracked items that lie inside a visible map region
        int record = 0;
        for (i = 0; i < Screen.objectCount; i++) {
            // Type 0 records are regions: the type word is skipped and the four bounds read.
            if ((Screen.objects[record] & 0xe000) == 0) {
                record++;
                short left = Screen.objects[record++];
                short top = Screen.objects[record++];
                short right = Screen.objects[record++];
                short bottom = Screen.objects[record++];
                if (viewRight >= left && viewBottom >= top && viewLeft <= right && viewTop <= bottom) {
                    for (int item = 0; item < itemFlags.length; item++) {
                        if ((itemFlags[item] & 5) == 0 && startX[item] >= left && startX[item] <= right && startY[item] >= top && startY[item] <= bottom) {
                            itemFlags[item] |= 4;
                        }
                    }
                }
            } else {
                record += 5;
            }
        }

        for (i = 0; i < itemFlags.length; i++) {
            // Despawns items that have an actor, are not blocked by flag 1 and lie outside every
            // region.
            if ((itemFlags[i] & 1) == 0 && (itemFlags[i] & 2) != 0 && (itemFlags[i] & 4) == 0) {
                int slotIdx = (itemFlags[i] >> 16) & 0xff;
                Entity actor = (Entity) actors[slotIdx];
                if (((actor.kindFlags & 0x800) == 0 || (actor.flags & 0x2000000) != 0) && (actor.flags & 0x400) == 0 && (actor.traits & 0x40) == 0) {
                    // Actors in modes with bits 0xc take one more movement step before their
                    // position is kept.
                    if ((actor.mode & 0xc) != 0) {
                        actor.posX += actor.speed * actor.dirX;
                        actor.posY += actor.speed * actor.dirY;
                    }
                    itemHealth[i] = actor.hitPoints;

                    // Kinds with flag 0x200 keep their home position rather than their current
                    // one.
                    if ((actor.kindFlags & 0x200) != 0) {
                        startX[i] = (short) (actor.homeX >> 8);
                        startY[i] = (short) (actor.homeY >> 8);
                    } else {
                        startX[i] = (short) (actor.posX >> 8);
                        startY[i] = (short) (actor.posY >> 8);
                    }

                    actor.remove();
                    itemFlags[i] &= ~2;

                    if (actor.maxHealth >= playerStats[3] && playerStats[2] == actor.hitPoints) {
                        playerStats[3] = 0;
                    }

                    if ((actor.flags & 0x20000) != 0) {
                        markActor(actor);
                    }
                }
            }
        }

        for (i = 0; i < itemFlags.length; i++) {
            // Spawns items inside a region that are neither spawned nor blocked by bits 1 or 0x10.
            if ((itemFlags[i] & 0x11) == 0 && (itemFlags[i] & 2) == 0 && (itemFlags[i] & 4) != 0) {
                int kind = (itemFlags[i] >> 24) & 0xff;
                int param = (itemFlags[i] >> 8) & 0xff;
                int spawned = findFreeActor(startX[i] << 8, startY[i] << 8, kind, -1, param, itemParams[i], false);
                // With no free actor the remaining items wait for a later update.
                if (spawned == -1) {
                    return;
                }
                Entity actor = (Entity) actors[spawned];
                actor.trackIndex = (byte) i;
                actor.linkId = itemParams[i];
                actor.hitPoints = itemHealth[i];
                // The actor index replaces bits 16-23.
                itemFlags[i] &= ~0xff0000;
                itemFlags[i] |= (spawned & 0xff) << 16;
                itemFlags[i] |= 2;
            }
        }
    }

    /**
     * Gives the actor in slot a kind and the animation bytes of resource sourceIdx.
     */
    public static void bindSprite(int kind, int slot, int sourceIdx) {
        actors[slot].kind = kind;
        actors[slot].animData = (byte[]) Screen.resources[sourceIdx];
        actors[slot].setAnimationWord(0xffff0000);
    }

    /**
     * Returns true when some entity lacks flag 8, the flag findFreeActor treats as in use.
     */
    public static boolean anyIdle() {
        for (int i = 0; i < 16; i++) {
            if ((actors[1 + i].flags & 8) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts entities that have both flags 8 and 0x200.
     */
    public static int countActive() {
        int total = 0;
        for (int i = 0; i < 16; i++) {
            if ((actors[1 + i].flags & 0x208) == 0x208) {
                total++;
            }
        }
        return total;
    }

    /**
     * Allocates the effect ring and marks every slot free.
     */
    public static void allocQueue(int size) {
        queuePos = new int[size];
        queueMeta = new int[size];
        for (int i = 0; i < queuePos.length; i++) {
            queuePos[i] = -1;
        }
        queueHead = 0;
        popupCount = 0;
        queueCount = 0;
    }

    public static void clearQueue() {
        queuePos = null;
        queueMeta = null;
    }

    /**
     * Queues a floating effect in a ring buffer. Mode 5 is a number popup that lasts 10 frames,
     * with at most two at once; a third overwrites the first existing popup found. Other modes
     * need a free slot and are dropped while 8 are in flight. queuePos packs x in the high 16 bits
     * and y in the low 16. queueMeta packs a frame counter in bits 0-7, the kind in 8-12, the mode
     * in 13-15 and |value| in 16-31. Example: mode 5 with kind 2 puts 0xA200 into bits 8-15.
     */
    public static void enqueue(int value, int x0, int y0, int lane, int kind, int param, int mode) {
        int idx = 0;
        if (mode == 5 && popupCount >= 2) {
            while (idx < queuePos.length) {
                if (((queueMeta[queueHead] >> 13) & 7) == 5) {
                    break;
                }
                idx++;
                queueHead++;
                if (queueHead >= queuePos.length) {
                    queueHead = 0;
                }
            }
            // The popup found is replaced, so the count below stays the same.
            popupCount--;
        } else if (mode == 5 || queueCount < 8) {
            while (idx < queuePos.length && queuePos[queueHead] != -1) {
                idx++;
                queueHead++;
                if (queueHead >= queuePos.length) {
                    queueHead = 0;
                }
            }
        } else {
            return;
        }

        if (mode == 5) {
            queueMeta[queueHead] = 10;
            // The popup x is jittered by up to half of param either way, and y is raised by lane.
            int jitter = Screen.random(0, param) - (param >> 1);
            queuePos[queueHead] = ((x0 + jitter) << 16) | ((y0 - lane) & 0xffff);
            popupCount++;
        } else {
            // For other modes lane is the starting frame, kept in the low byte.
            queueMeta[queueHead] = lane & 0xff;
            queuePos[queueHead] = (x0 << 16) | (y0 & 0xffff);
            queueCount++;
        }

        queueMeta[queueHead] |= ((((mode & 7) << 5) | (kind & 31)) << 8);
        queueMeta[queueHead] |= (Math.abs(value) & 0xffff) << 16;
    }

    public static void resetQueue() {
        queueHead = 0;
        popupCount = 0;
        queueCount = 0;
        for (int i = 0; i < queuePos.length; i++) {
            queuePos[i] = -1;
        }
    }

    /**
     * Draws and advances every queued effect; they are not drawn while a menu is open (roundFlags
     * 4).
     */
    public static void drawQueue(Graphics graphics) {
        if ((roundFlags & 4) != 0) {
            return;
        }

        for (int i = 0; i < queuePos.length; i++) {
            if (queuePos[i] != -1) {
                int posX = (queuePos[i] >> 16);
                // y is sign-extended from the low 16 bits.
                int posY = (queuePos[i] & 0xffff) << 16 >> 16;
                int screenX = Screen.viewX + Screen.toScreenX(Screen.mainLayer, posX);
                int screenY = Screen.viewY + Screen.toScreenY(Screen.mainLayer, posY);
                int value = (queueMeta[i] & ~0xffff) >> 16;
                int mode = (queueMeta[i] >> 13) & 7;
                int kind = (queueMeta[i] >> 8) & 31;

                if (mode == 5) {
                    int framesLeft = queueMeta[i] & 0xff;
                    Screen.drawFrame(graphics, Screen.drawNumber(graphics, value, screenX - Screen.viewX, screenY - Screen.viewY, 0, false, -1, 0), screenY - Screen.viewY, 0, 0, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);

                    // A popup rises 5 pixels per frame and frees its slot after 10 frames.
                    if (--framesLeft <= 0) {
                        queuePos[i] = -1;
                        popupCount--;
                    } else {
                        posY -= 5;
                        queuePos[i] = (queuePos[i] & ~0xffff) + (posY & 0xffff);
                        queueMeta[i] = (queueMeta[i] & ~0xff) + (framesLeft & 0xff);
                    }
                } else {
                    int frames = (byte) (queueMeta[i] & 0xff);
                    int nextX = posX;
                    int nextY = posY;
                    if (mode == 3) {
                        // Mode 3 moves along an arc: radius 7 * frames and an angle bending by 2 *
                        // frames from a start set by kind. Example: frame 4 of kind 0 lies 28 away
                        // at angle 24.
                        int radius = 9 * frames - (frames << 1);
                        int bend = (frames << 2) - (frames << 1);
                        switch (kind) {
                            case 0:
                                nextX = posX + Util.polarX(radius, 32 - bend);
                                nextY = posY + Util.polarY(radius, 32 - bend);
                                break;
                            case 1:
                                nextX = posX + Util.polarX(radius, 96 - bend);
                                nextY = posY + Util.polarY(radius, 96 - bend);
                                break;
                            case 2:
                                nextX = posX + Util.polarX(radius, -32 - bend);
                                nextY = posY + Util.polarY(radius, -32 - bend);
                                break;
                            case 3:
                                nextX = posX + Util.polarX(radius, -96 - bend);
                                nextY = posY + Util.polarY(radius, -96 - bend);
                                break;
                            default:
                                break;
                        }
                    }
                    // Kind 0 draws unmirrored and other kinds mirrored; the effect ends when
                    // drawFrame reports its last frame.
                    boolean finished = Screen.drawFrame(graphics, Screen.toScreenX(Screen.mainLayer, nextX), Screen.toScreenY(Screen.mainLayer, nextY), spriteTable[101 + mode], frames, -1, true, kind == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, (byte[]) Screen.resources[pieceHandles[2]]);
                    frames++;
                    if (finished) {
                        queuePos[i] = -1;
                        queueCount--;
                    } else {
                        queueMeta[i] = (queueMeta[i] & ~0xff) + (frames & 0xff);
                        queuePos[i] = (posX << 16) | (posY & 0xffff);
                    }
                }
            }
        }
    }

    /**
     * Example: level 1 gives 3 * 1020 + 2000 = 5060, level 0 gives 2000.
     */
    public static int scoreForLevel(int level) {
        return ((level * (level + 2)) * 1020) + 2000;
    }

    /**
     * Example: save byte 30 of 2 gives 11.
     */
    public static int maxHealth() {
        return 9 + saveState[30];
    }

    /**
     * Prepares per-level state before runStage: level text, HUD and particle arrays, and flags
     * that start the loading bar (phaseFlags 0x800) with a full clear (roundFlags 0x200). stage 0
     * makes the next ticks load from the beginning.
     */
    public static void initLevel() {
        Screen.loadText(0xfd);
        levelChars = Screen.textChars;
        levelInts = Screen.textIndex;
        playerStats = new short[6];
        particles = new int[84];
        drawList = new int[20];
        portraits = new SpriteSheet[portraitIds.length];
        pendingCode = -1;
        GameCanvas.stateFlags &= ~0x4000;
        lastCode = readLevelByte(29);
        roundFlags = 0x203;
        phaseFlags = 0x800;
        phase = 0;
        cursorOffsetY = 0;
        levelSlots = new int[3];
        for (int i = 0; i < levelSlots.length; i++) {
            // Stat values are copied from save bytes 30-32.
            levelSlots[i] = saveState[30 + i];
        }
        stage = 0;
        Screen.shakeY = 0;
        Screen.shakeX = 0;
        onLink = false;
        menuOpen = false;
        shownLevel = -1;
        waveOffset = -1;
        barFill = 0;
        markIndex = -1;
        barWidth = 0;
        stageTimer = 0;
    }

    /**
     * Mirror of initLevel plus resource release. leaveMap also stores the save.
     */
    public static void unloadLevel() {
        leaveMap(false);
        releaseSlots(false);
        clearQueue();
        player = null;
        releasePortraits();
        portraits = null;
        Screen.releaseText();
        levelChars = null;
        levelInts = null;
        playerStats = null;
        particles = null;
        drawList = null;
        levelSlots = null;
        phase = 0;
        stageTimer = 0;
    }

    /**
     * Unloads the map and the round's resources, releases the overlay sprites, requests a full
     * clear and writes the save; it returns true.
     */
    public static boolean leaveMap(boolean all) {
        Screen.unloadMap();
        releaseRoundSlots(all);
        if (overlayImage != null) {
            Util.releaseSprite(overlayImage);
            overlayImage = null;
        }
        if (marker != null) {
            Util.releaseSprite(marker);
            marker = null;
        }
        roundFlags |= 0x200;
        return finishLoad(false);
    }

    /**
     * With reset, level bytes 28 and 29 take back the values kept in 26 and 27 before the save is
     * written.
     */
    public static boolean finishLoad(boolean reset) {
        if (reset) {
            writeLevelByte(28, readLevelByte(26));
            writeLevelByte(29, readLevelByte(27));
        }
        flushSave();
        return true;
    }

    /**
     * Binds piece 0's animation to actor 0, sets it up from a zeroed spawn block and keeps it as
     * player.
     */
    public static void initPlayer() {
        bindSprite(0, 0, pieceHandles[0]);
        actors[0].init();
        spawnData[0] = 0;
        spawnData[1] = 0;
        actors[0].setup(spawnData);
        player = (Player) actors[0];
        roundFlags |= 2;
    }

    /**
     * Loads the map of the level in save byte 28 and resets per-level timers. For kind 23 maps it
     * also records the level in bytes 26 and 27 and stamps each level marker with its star count.
     */
    public static void prepareLevel() {
        // Round flags 0x4000, 0x400, 0x100 and 0x40 are cleared; of phaseFlags only the loading
        // bit 0x800 survives.
        roundFlags &= ~0x4540;
        phaseFlags &= 0x800;
        int levelCode = readLevelByte(28);
        int levelKind = levelKindOf(levelCode);
        // These kinds keep the loading bar on.
        if (levelKind == 16 || levelKind == 18 || levelKind == 25 || levelKind == 22 || levelKind == 24 || levelKind == 21 || levelKind == 19) {
            phaseFlags |= 0x800;
        }

        Screen.loadMap(levelCode, 0, 0, levelKindOf(levelCode) == 23);
        shownLevel = levelCode - levelData[0];

        if (levelKind == 23) {
            writeLevelByte(26, readLevelByte(28));
            writeLevelByte(27, readLevelByte(29));

            int offset = 0;
            int j = 0;
            while (j < Screen.objectCount) {
                int record = Screen.objects[offset] & 0x1fff;
                // Markers are type 0x4000 records with bit 0x1000 clear and a level code in the
                // low nine bits.
                if ((Screen.objects[offset] & 0xe000) == 0x4000 && (record & 0x1000) == 0) {
                    int id = record & 0x1ff;
                    int kind = levelKindOf(id);
                    if (kind < 21 || kind > 25) {
                        // The same star index awardScore writes.
                        int index = id - levelData[0] - 11 + 75;
                        if (saveState[index] > 0) {
                            int px = Screen.objects[offset + 1] / 36;
                            int py = Screen.objects[offset + 2] / 36;
                            // The tile in the marker's 36-pixel cell becomes 19 minus the stars.
                            // Example: 3 stars set tile 16.
                            Util.setTile(Screen.layers[Screen.mainLayer], px, py, 18 - saveState[index] + 1, 0, false);
                        }
                    }
                }
                j++;
                offset += 5;
            }
        }

        Screen.prepareLayer(Screen.mainLayer);
        idleTimer = 0;
        if (Screen.entryDialog == -1) {
            pendingCode = -1;
        } else {
            // The map's entry dialog becomes a cue code, played once idleTimer runs out.
            pendingCode = Screen.entryDialog + 0xef;
        }
        Screen.fadeStep = 0;
        Screen.fadeFrom = 0;
        Screen.fadeTo = 0;
        elapsedTime = 0;
        frameCounter = 0;
        cueAccum = 0;
        playerStats[3] = 0;
    }

    /**
     * levelData[0] is the first level code and each level has eight shorts, with the kind in word
     * 1. Example: code levelData[0] + 2 reads index 17.
     */
    public static int levelKindOf(int levelCode) {
        int index = ((levelCode - levelData[0]) * 8) + 1;
        return levelData[index];
    }

    /**
     * Last loading stage: sets the time budget and level flags, resets player, particles and
     * effects, chooses the phase and requests the level music.
     */
    public static void playLevelIntro() {
        int levelIdx = readLevelByte(28) - levelData[0];
        int levelKind = levelKindOf(readLevelByte(28));
        if (levelKind >= 16 && levelKind <= 20) {
            // Kinds 16-20 get a time budget from word 3; other kinds get 0.
            timeBudget = levelData[(levelIdx * 8) + 3];
        } else {
            timeBudget = 0;
        }
        drawCount = 0;
        levelFlags = levelData[(levelIdx * 8) + 5];
        player.reset();
        initParticles();
        resetQueue();
        choosePhase();
        requestMusic(Screen.musicId, 2);
        rating = -1;
        pendingExit = -1;
        roundFlags |= 2;
        // Clears round bits 1, 4 and 0x40000000.
        roundFlags &= 0xbffffffa;
        // phaseFlags 0x1000 makes renderFrame skip drawing for one frame.
        phaseFlags |= 0x1000;
        Screen.repaintAll();
        saveFlags |= 2;
        // Builds the draw list so the first frame has entries.
        updateActors(false);
    }

    /**
     * Picks the play phase: 23 for kind 23 maps, 22 for a level with a spawn entry not yet shown
     * (phaseFlags 0x2000 clear), 6 when phaseFlags 0x200 is set, 10 otherwise. Once phase is 6 it
     * is kept.
     */
    public static void choosePhase() {
        if (phase == 6) {
            return;
        }
        int levelIdx = readLevelByte(28) - levelData[0];
        short spawnFlags = levelData[(levelIdx * 8) + 7];
        if (levelData[(levelIdx * 8) + 1] == 23) {
            player.pose = 24;
            phase = 23;
        } else if (spawnFlags != -1 && (phaseFlags & 0x2000) == 0) {
            phase = 22;
            player.flags |= 2;
            player.flags &= ~1;
            roundFlags |= 0x80000;
        } else if ((phaseFlags & 0x200) != 0) {
            phase = 6;
        } else {
            phase = 10;
        }

        // After the intro was skipped (phaseFlags 0x40), the spawn's action sets its save bits and
        // player flag 2 is cleared.
        if (spawnFlags != -1 && (phaseFlags & 0x40) != 0) {
            short actionIdx = actionTable[(spawnFlags * 12) + 2];
            if (actionIdx != -1) {
                short actionVal = actionTable[(spawnFlags * 12) + 3];
                saveState[actionIdx] |= actionVal;
            }
            player.flags &= ~2;
            player.flags |= 1;
        }
        roundFlags &= ~0x80000;
    }

    /**
     * Handles an exit code: bits 0-8 the target level, 9-10 a mode, bit 11 a timed exit. It
     * returns true while a timed exit, or any exit on kind 18, is not yet confirmed by round flag
     * 0x100000; otherwise it stores the target in lastCode and sets round flag 8 for advanceRound.
     */
    public static boolean checkExit(int code) {
        boolean timed = (code & 0x800) != 0;
        int mode = (code >> 9) & 3;
        int kind = levelKindOf(readLevelByte(28));
        boolean rated = false;
        if (!timed && kind != 18) {
            roundFlags &= ~0x40;
        } else {
            // Kinds 21-25 are not rated here.
            if (kind < 21 || kind > 25) {
                if (kind == 16) {
                    // Kind 16 is rated once round flag 0x800 is set and the player lacks flag
                    // 0x1000000, kind 19 once its time ran out; kind 18 is confirmed at once when
                    // its time ran out or the exit is not timed.
                    if ((roundFlags & 0x800) != 0 && (player.flags & 0x1000000) == 0) {
                        rated = true;
                        roundFlags &= ~0x800;
                    }
                } else if (kind == 19) {
                    if (timeBudget - elapsedTime <= 0) {
                        rated = true;
                    }
                } else if (kind == 18) {
                    if (timeBudget - elapsedTime <= 0 || !timed) {
                        roundFlags |= 0x100000;
                    }
                } else {
                    rated = true;
                }
                if (rated && phase != 11 && player.mode != 7) {
                    rating = evaluateScore();
                    // A failing rating kills the player on kind 15 and shows dialog 280 once per
                    // level, guarded by phaseFlags 0x200.
                    if (rating == -1) {
                        if (kind == 15) {
                            player.die();
                        }
                        if ((phaseFlags & 0x200) == 0) {
                            phaseFlags |= 0x200;
                            showDialog(280);
                        }
                    } else {
                        // A passing rating makes tickGame switch to the result phase 11, which
                        // calls checkExit again after awardScore confirmed.
                        phaseFlags |= 0x400;
                        pendingExit = code;
                        if ((roundFlags & 0x40000000) != 0) {
                            roundFlags &= 0xbfffffff;
                        }
                    }
                }
            }
            shownLevel = (code & 0x1ff) - levelData[0];
            if ((roundFlags & 0x100000) == 0) {
                return true;
            }
            roundFlags |= 0x40;
        }
        lastCode = code & 0x1ff;
        lastCode |= (mode & 3) << 9;
        // Round flag 8 starts the level change, 0x200 clears the screen, 0x10000 is set as well.
        roundFlags |= 0x208;
        roundFlags |= 0x10000;
        roundFlags &= ~0x901000;
        phaseFlags &= ~0x40;
        return false;
    }

    /**
     * Routes one key press to the dialog while one is open, otherwise by phase.
     */
    public static void pollState() {
        if (!Screen.keyPressed) {
            return;
        }
        Screen.keyPressed = false;
        if ((roundFlags & 0x80) != 0) {
            Screen.dialogKey(Screen.keyCode);
            // Key -6 during the intro dialog marks it as skipped.
            if (phase == 22 && Screen.keyCode == -6) {
                phaseFlags |= 0x40;
            }
        } else {
            switch (phase) {
                case 10:
                case 18:
                    // In input mode 2 the key code is dropped, so only keyBits count.
                    if (Screen.inputMode == 2) {
                        Screen.keyCode = 0;
                    }
                    // The action key on a touched object queues its cue when round flag 0x400000
                    // allows it; otherwise key -7 may open the pause menu.
                    if ((Screen.keyBits & 1) != 0 && (player.flags & 0x400000) == 0) {
                        if (Screen.touchedObject != -1 && (roundFlags & 0x80) == 0 && (roundFlags & 0x400000) != 0) {
                            idleTimer = 0;
                            pendingCode = 0xef + (Screen.touchedObject & 0xfff);
                        }
                        break;
                    }
                    openPauseMenu(Screen.keyCode == -7 && player.mode != 7);
                    break;
                case 11:
                    if ((Screen.keyBits & 1) != 0) {
                        // Phase 11: the action key records the rating and confirms the exit with
                        // 0x100000.
                        awardScore(rating);
                        roundFlags |= 0x100000;
                    }
                    break;
                case 12:
                    if (Screen.keyCode != -6 && Screen.keyCode != -7 && (Screen.keyBits & 1) == 0) {
                        break;
                    }
                    // Phase 12: -7 or action confirms with 0x100000; -6 sets 0x20000000, which
                    // makes tickGame teleport the player to where it stands; both return to phase
                    // 23.
                    onLink = false;
                    phase = 23;
                    if (Screen.keyCode != -7 && (Screen.keyBits & 1) == 0) {
                        if (Screen.keyCode == -6) {
                            roundFlags |= 0x20000000;
                        }
                    } else {
                        roundFlags |= 0x100000;
                    }
                    phaseFlags &= ~0x2c;
                    break;
                case 13: {
                    // Phase 13: confirming needs exactly one pending point. Up and down move
                    // between rows 0-2 with wrap, left takes a pending point back, right adds one
                    // when none is pending and the stat stays below 5. Example: a stat at 4 can
                    // take one point, a stat at 5 none.
                    int sum = levelSlots[0] + levelSlots[1] + levelSlots[2];
                    if (((Screen.keyBits & 1) == 0 && Screen.keyCode != -7) || sum != 1) {
                        if ((Screen.keyBits & 4) != 0) {
                            cursorOffsetY = (cursorOffsetY + 1) % 3;
                        } else if ((Screen.keyBits & 2) != 0) {
                            cursorOffsetY--;
                            if (cursorOffsetY < 0) {
                                cursorOffsetY = 2;
                            }
                        } else if ((Screen.keyBits & 8) != 0 && levelSlots[cursorOffsetY] > 0) {
                            levelSlots[cursorOffsetY]--;
                        } else if ((Screen.keyBits & 0x10) != 0 && sum < 1 && levelSlots[cursorOffsetY] + saveState[30 + cursorOffsetY] < 5) {
                            levelSlots[cursorOffsetY]++;
                        }
                        break;
                    }
                    roundFlags |= 0x80000000;
                    break;
                }
                case 22:
                    if (Screen.keyCode == -6) {
                        phaseFlags |= 0x40;
                    }
                    break;
                case 23:
                    if (Screen.inputMode == 2) {
                        Screen.keyCode = 0;
                    }
                    if ((Screen.keyBits & 1) != 0 && onLink) {
                        onLink = false;
                        roundFlags |= 2;
                        phase = 12;
                        break;
                    }
                    openPauseMenu(Screen.keyCode == -7 && player.mode != 7);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens menu state 24 over the level when pressed and no menu is open, pausing the actors;
     * returns whether it opened.
     */
    public static boolean openPauseMenu(boolean pressed) {
        if ((roundFlags & 4) == 0 && pressed) {
            panelWidth = Screen.viewW;
            panelHeight = Screen.viewH;
            setOverlay(true, -1, true);
            setState(24);
            phaseFlags &= ~0x20;
            return true;
        }
        return false;
    }

    /**
     * Runs one tick of the level and returns true when it unloaded the level or restarted its
     * loading. With a menu open it runs the menu instead; otherwise it polls keys, drives dialogs
     * and dispatches on phase.
     */
    public static boolean tickGame() {
        if (phase != 0) {
            // Once past phase 0 the loading bar is turned off.
            phaseFlags &= ~0x800;
        }
        if ((roundFlags & 4) != 0) {
            updateMenu();
            // Result and stat phases clear their drawn-once bit 8 and request a redraw (0x10)
            // while the menu covers them.
            if (phase == 12 || phase == 11 || phase == 13) {
                phaseFlags &= ~8;
                phaseFlags |= 0x10;
            }
            // A menu choice is applied through setState, which returns to the level for states 23
            // and -1.
            if ((GameCanvas.stateFlags & 2) != 0) {
                setState(GameCanvas.pendingState);
            }
            // Level text is put back after the menu used its own.
            Screen.setText(levelChars, levelInts);
            return false;
        }
        frameCounter++;
        if ((GameCanvas.stateFlags & 0x40000) != 0 && requestMusic(Screen.musicId, 6)) {
            GameCanvas.stateFlags &= ~0x40000;
        }
        // GameCanvas flag 0x400000 opens the pause menu from the playing phases, and forces a full clear
        // during loading.
        if ((GameCanvas.stateFlags & 0x400000) != 0) {
            if ((phaseFlags & 0x800) != 0) {
                roundFlags |= 0x200;
            }
            Screen.repaintAll();
            if ((roundFlags & 0x80) == 0) {
                boolean menuOpened = openPauseMenu(phase >= 10);
                if (phase == 12) {
                    phaseFlags &= ~8;
                }
                if (menuOpened) {
                    return false;
                }
            }
        }
        pollState();
        if ((roundFlags & 0x80) != 0) {
            if (!Screen.isDialogDone()) {
                // Dialog state 31 loads portraits and the cue parameter once and moves to 34;
                // state 33 applies an answer.
                if (Screen.dialogState == 31) {
                    prepareDialog();
                    Screen.dialogState = 34;
                } else if (Screen.dialogState == 33) {
                    applyCueEffect(Screen.dialogId, Screen.dialogArgs >> 8 & 0xFF, Screen.dialogArgs & 0xFF, (Screen.dialogArgs >> 16 & 0xFF) == 0);
                }
            } else {
                closeDialog();
            }
            Screen.setText(levelChars, levelInts);
        } else if ((roundFlags & 0x8000) != 0) {
            phase = 13;
        } else if ((phaseFlags & 0x400) != 0) {
            phase = 11;
            phaseFlags |= 0x10;
            phaseFlags &= ~0x400;
        }
        // Phase logic runs without a dialog, or with one that drawOverlayFrame has painted
        // (dialogFlags bit 1).
        if ((roundFlags & 0x80) == 0 || ((roundFlags & 0x80) != 0 && (Screen.dialogFlags & 1) != 0)) {
            switch (phase) {
                case 0:
                    runStage();
                    return false;
                case 1:
                    // Phase 1 writes fixed level codes, marks save byte 74 and sends GameCanvas to
                    // state 18.
                    saveState[74] |= 1;
                    writeLevelByte(29, 214);
                    writeLevelByte(28, 238);
                    GameCanvas.pendingState = 18;
                    GameCanvas.stateFlags |= 0x400a;
                    unloadLevel();
                    return true;
                case 2:
                    // Phase 2 restores the stored level, writes the save and leaves to menu state
                    // 4, or 15 when phaseFlags bit 2 is set.
                    finishLoad(true);
                    GameCanvas.stateFlags |= 0xa;
                    if ((phaseFlags & 2) != 0) {
                        phaseFlags &= ~2;
                        GameCanvas.pendingState = 15;
                    } else {
                        GameCanvas.pendingState = 4;
                    }
                    unloadLevel();
                    return true;
                case 3:
                    // Phase 3 waits while Screen.fade returns true or fadeStep is negative, then
                    // falls to the level change below.
                    if (Screen.fade(240)) {
                        return false;
                    }
                    Screen.fadeStep++;
                    if (Screen.fadeStep < 0) {
                        return false;
                    }
                    break;
                case 4:
                    break;
                // Restarts the level. reloadSave reloads the stored slot into saveState, undoing
                // this attempt, but the current level code is kept. stage 1 skips the player setup
                // done in stage 0.
                case 5: {
                    int levelCodeSaved = readLevelByte(28);
                    reloadSave();
                    roundFlags |= 0x10000;
                    leaveMap(false);
                    writeLevelByte(28, levelCodeSaved);
                    stage = 1;
                    stageTimer = 2;
                    phase = 0;
                    roundFlags &= ~0x10;
                    return true;
                }
                case 6:
                    // Phase 6 returns to the level stored in byte 26, keeping the current one in
                    // byte 29.
                    leaveMap(false);
                    writeLevelByte(29, readLevelByte(28));
                    writeLevelByte(28, readLevelByte(26));
                    stage = 1;
                    stageTimer = 2;
                    phase = 0;
                    roundFlags &= ~0x10;
                    roundFlags &= ~0x8000;
                    return true;
                case 22:
                    // Phase 22 closes its intro dialog after a skip, then falls through to the
                    // play logic shared by 18, 23 and 10.
                    if ((phaseFlags & 0x40) != 0) {
                        phaseFlags |= 0x2000;
                        closeDialog();
                        roundFlags |= 2;
                    }
                case 18:
                case 23:
                    if ((roundFlags & 0x20000000) != 0) {
                        player.teleport(player.posX, player.posY, player.posX, player.posY);
                        roundFlags &= 0xdfffffff;
                    }
                case 10:
                    advanceRound();
                    return false;
                case 11:
                    checkExit(pendingExit);
                    // After the exit is processed, round flag 8 starts the level change unless in
                    // phase 23.
                    if ((roundFlags & 8) != 0 && phase != 23) {
                        phase = 4;
                    }
                    return false;
                case 13:
                    if ((roundFlags & 0x80000000) != 0) {
                        // Pending stat points are added to save bytes 30-32 and cleared.
                        for (int i = 0; i < levelSlots.length; i++) {
                            if (levelSlots[i] > 0) {
                                saveState[30 + i] += (byte) levelSlots[i];
                                levelSlots[i] = 0;
                            }
                        }
                        // Clears 0x80000000 and 0x8000.
                        roundFlags &= 0x7fff7fff;
                        phase = 10;
                    }
                    roundFlags &= ~0x8000;
                    return false;
                default:
                    return false;
            }
            // Level change for phases 3 and 4. The current level becomes the previous one and
            // lastCode's level becomes current; loading restarts at stage 1. Leaving the last
            // level, 214, ends the game instead.
            if (readLevelByte(28) == 214) {
                phase = 1;
                return false;
            }
            leaveMap(false);
            roundFlags &= ~8;
            writeLevelByte(29, readLevelByte(28));
            writeLevelByte(28, lastCode & 0x1ff);
            stage = 1;
            stageTimer = 2;
            phase = 0;
            return true;
        }
        return false;
    }

    /**
     * Play tick: counts idleTimer down to fire a pending cue, expires the overlay, updates the
     * player and actors, counts time and starts a level change when round flag 8 is set.
     */
    public static boolean advanceRound() {
        if ((phaseFlags & 0x40) == 0) {
            idleTimer--;
            if (idleTimer <= 0) {
                idleTimer = 0;
                // The cue waits while round flags 0x100 or 2 are set.
                if ((roundFlags & 0x102) == 0) {
                    playPendingCue();
                }
            }
            if ((roundFlags & 0x80) != 0) {
                return false;
            }
        } else {
            phaseFlags &= ~0x40;
        }
        if ((roundFlags & 0x10) != 0) {
            overlayTimer--;
            // A timer of -1 from setOverlay(true, -1, ...) counts away from 0, so such an overlay
            // lasts until setOverlay(false, ...). Example: a timer of 30 expires after 30 ticks.
            if (overlayTimer == 0) {
                overlayTimer = 0;
                setOverlay(false, 0, false);
            }
        }

        player.update();
        // Time counts while budget remains, the player is not in modes 7, 12 or 13 and round flags
        // 0x900 are clear.
        if (timeBudget - elapsedTime > 0 && player.mode != 13 && player.mode != 7 && player.mode != 12 && (roundFlags & 0x900) == 0) {
            elapsedTime++;
        }
        int levelKind = levelKindOf(readLevelByte(28));
        // Of these kinds only 17 kills the player when the time runs out.
        if (levelKind >= 16 && levelKind <= 19 && levelKind == 17 && timeBudget - elapsedTime <= 0 && player.mode != 7) {
            player.die();
        }
        if ((player.flags & 2) == 0) {
            // An unfrozen player moves automatically on levels with flag 0x1000, idles on kinds
            // other than 15 and 20 or with player flag 0x100000, and otherwise gets move(false,
            // false).
            if ((levelFlags & 0x1000) != 0 && phase != 22 && (roundFlags & 0x900) == 0) {
                player.move(false, true);
            } else if (levelKind != 15 && levelKind != 20 || (player.flags & 0x100000) != 0) {
                player.idle(false);
            } else if (player.mode != 12 && player.mode != 13) {
                player.move(false, false);
            }
        }
        updateActors(true);
        if ((roundFlags & 8) != 0) {
            // From phase 23 the change waits for a 20-step fade in phase 3.
            if (phase != 23) {
                phase = 4;
            } else {
                Screen.fadeStep = 20;
                Screen.fadeFrom = 0;
                Screen.fadeTo = 0;
                phase = 3;
            }
        }
        return true;
    }

    /**
     * Updates active entities and rebuilds drawList: the player first as kind 0 with its screen y,
     * then entities with depth below 1024 as kind 1; deeper ones are drawn on top later by
     * renderFrame.
     */
    public static void updateActors(boolean flag) {
        drawCount = 0;
        drawList[drawCount++] = 0 | Screen.toScreenY(Screen.mainLayer, player.posY >> 8) & 0xffff;
        for (int i = 0; i < 16; i++) {
            Entity actor = (Entity) actors[1 + i];
            if ((actor.flags & 8) != 0 && (actor.flags & 0x400) == 0) {
                actor.update();
                if ((actor.flags & 8) != 0) {
                    // Tracked items not blocked by flag 1 follow their actor, so a despawn keeps
                    // the latest spot.
                    if ((actor.kind == 3 || actor.kind == 1 || actor.kind == 2) && actor.trackIndex != -1 && actor.linkId != -1) {
                        if ((itemFlags[actor.trackIndex] & 1) == 0) {
                            startX[actor.trackIndex] = (short) (actor.posX >> 8);
                            startY[actor.trackIndex] = (short) (actor.posY >> 8);
                        }
                    }
                    if (actor.depth < 1024) {
                        drawList[drawCount++] = (((1 + i) & 0xff) << 24) | (1 << 16) | ((actor.depth) & 0xffff);
                    }
                }
            }
        }
    }

    /**
     * The bar fill is (current - start) / (end - start) of the bar, so start sets where progress
     * starts. Example: stage 3 with start 2 and end 4 fills half.
     */
    public static void drawLoading(Graphics graphics, int current, int start, int end, boolean flag) {
        Screen.setText(GameCanvas.statusChars, GameCanvas.statusIndex);
        Screen.drawText(graphics, 1, Screen.viewW >> 1, Screen.viewH >> 1, 15, 0, 0, 0);
        int barX = Screen.viewX + 10;
        int barY = Screen.viewY + Screen.viewH - 3 - 10;
        int barW = Screen.viewW - 20;
        graphics.setColor(0xffffff);
        graphics.drawRect(barX, barY, barW, 10);
        graphics.setColor(0xffbb00);
        int done = current - start;
        int total = end - start;
        // Capping at total stops the bar overflowing; a negative done gives a negative width,
        // which fillRect draws as nothing. end must be above start.
        graphics.fillRect(barX + 1, barY + 1, (barW - 1) * Math.min(done, total) / total, 9);
    }

    /**
     * Draws one level frame: a loading bar while loading, otherwise layers, actors, effects, HUD,
     * banners, the dialog and, with a menu open, the menu on top.
     */
    public static void renderFrame(Graphics graphics) {
        // Round flag 0x200 clears the whole screen once.
        if ((roundFlags & 0x200) != 0) {
            roundFlags &= ~0x200;
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.screenW, Screen.screenH);
        }
        Screen.setText(levelChars, levelInts);

        if ((phaseFlags & 0x800) != 0) {
            // stageTimer is the bar's start, so a reload from stage 1 with stageTimer 2 starts
            // empty.
            drawLoading(graphics, stage, stageTimer, 4, true);
            return;
        }

        // phaseFlags 0x1000 from playLevelIntro skips drawing for one frame.
        if (phase != 0 && (phaseFlags & 0x1000) == 0) {
            if ((roundFlags & 4) != 0) {
                // Behind a menu the level is redrawn only when the menu repaints fully or
                // GameCanvas flag 0x400000 asks.
                if ((GameCanvas.stateFlags & 0x400000) == 0 && (menuSlots[2] & 0x40) == 0) {
                    return;
                }
                Screen.setPanel(panelWidth, panelHeight, false);
            }
            phaseFlags &= ~0x80;
            if (phase == 23 || phase == 10 || phase == 22 || phase == 18 || phase == 3 || (phaseFlags & 0x10) != 0 || (GameCanvas.stateFlags & 0x400000) != 0) {
                // A redraw request (0x10) becomes "drawn" (0x20), which phase 12 needs before
                // showing its result panel.
                if ((phaseFlags & 0x10) != 0) {
                    phaseFlags |= 0x20;
                    phaseFlags &= ~0x10;
                }
                // Read as phase 23, or phase 10 with player mode other than 7; bit 0x80 lets the
                // bottom-right icon be drawn later.
                if (phase == 23 || phase == 10 && player.mode != 7) {
                    phaseFlags |= 0x80;
                }
                if (Screen.layerCount > 1) {
                    Screen.paintLayer(Screen.backLayer, graphics, Screen.shakeX, Screen.shakeY, false);
                }
                Screen.paintLayer(Screen.mainLayer, graphics, Screen.shakeX, Screen.shakeY, false);
                // The one-frame tint set by shakeScreen.
                if ((roundFlags & 0x4000000) != 0) {
                    roundFlags &= 0xfbffffff;
                    graphics.setColor(shadowColor);
                    graphics.fillRect(Screen.viewX, Screen.viewY, Screen.viewW, Screen.viewH);
                }
                if (player.mode != 12 && player.mode != 13) {
                    drawLayer(graphics, 1);
                }

                // Order: entities, player, sorted top parts, effects, top parts of deep entities,
                // then layer 2.
                int i;
                for (i = 0; i < 16; i++) {
                    Entity actor = (Entity) actors[1 + i];
                    if ((actor.flags & 8) != 0 && (actor.flags & 0x400) == 0) {
                        actor.draw(graphics);
                    }
                }
                player.draw(graphics);
                drawSorted(graphics);
                drawQueue(graphics);
                if (player.mode != 12 && player.mode != 13) {
                    for (i = 0; i < 16; i++) {
                        Entity actor = (Entity) actors[1 + i];
                        if ((actor.flags & 8) != 0 && actor.depth >= 1024 && (actor.flags & 0x400) == 0) {
                            actor.drawTop(graphics);
                        }
                    }
                }
                if (player.mode != 12 && player.mode != 13) {
                    drawLayer(graphics, 2);
                }

                Screen.shakeY = 0;
                Screen.shakeX = 0;
                if (phase != 23 && phase != 12) {
                    Screen.drawFade(graphics, 0);
                }
                if ((roundFlags & 4) == 0 && (roundFlags & 0x80000) == 0) {
                    if (phase == 23) {
                        drawHud(graphics);
                    } else if (phase == 10) {
                        drawTopBar(graphics, false);
                    }
                }

                // Bits 2 and 0x1000000 make drawTopBar recompute its bars and last one frame.
                roundFlags &= ~2;
                roundFlags &= 0xfeffffff;
                // The level banner shows while menuOpen or onLink, outside phase 12 and without a
                // menu or dialog.
                if ((menuOpen || onLink) && phase != 12 && (roundFlags & 0x84) == 0) {
                    int index = 60 + (levelData[shownLevel * 8 + 1] - 14) * 6;
                    int format = menuIndex[index + 0];
                    drawBanner(graphics, 0, format, format == 6);
                    if (menuOpen) {
                        // The first '~' in the level text is found once; eight characters from
                        // there are set to '~' before the level number is passed as parameter 1.
                        if (markIndex == -1) {
                            for (i = 0; i < levelChars.length; i++) {
                                if (levelChars[i] == '~') {
                                    markIndex = i;
                                    break;
                                }
                            }
                        }
                        if (markIndex != -1) {
                            for (i = 0; i < 8; i++) {
                                levelChars[markIndex + i] = '~';
                            }
                        }
                        Screen.setParam(1, 0, levelData[shownLevel * 8 + 2], null, 0, 0);
                        drawBanner(graphics, 1, 1, false);
                    } else if (onLink) {
                        drawBanner(graphics, 1, 0, false);
                    }
                }
                if ((phaseFlags & 0x100) != 0) {
                    drawBanner(graphics, 1, 0, false);
                    phaseFlags &= ~0x100;
                }
            }
            if (phase == 12) {
                phaseFlags |= 4;
                // Phase 12 requests a redraw first and draws the result panel once the scene was
                // drawn with that request.
                if ((phaseFlags & 0x20) == 0 && (GameCanvas.stateFlags & 0x400000) == 0) {
                    phaseFlags |= 0x10;
                } else {
                    drawResult(graphics);
                }
            }
            if (phase == 11) {
                drawStatus(graphics);
                drawTopBar(graphics, true);
            } else if (phase == 13) {
                phaseFlags &= ~0x80;
                drawStatDialog(graphics);
            }
            drawOverlayFrame(graphics);
            if ((roundFlags & 4) != 0) {
                // The menu is painted at its own panel size, then the level panel and text are
                // restored.
                setPanelPos(menuWidth, menuHeight, false);
                paintMenu(graphics);
                Screen.setPanel(panelWidth, panelHeight, false);
                Screen.setText(levelChars, levelInts);
            } else {
                // Bottom-right icon during play; during a dialog or phase 22 another icon on the
                // right and, unless dialogFlags 0x80, one on the left.
                if ((phaseFlags & 0x80) != 0 && (roundFlags & 4) == 0 && phase != 22 && phase != 11) {
                    int iconX = Screen.viewX + Screen.viewW - 24;
                    int iconY = Screen.viewY + Screen.viewH - 24;
                    Util.drawRegion(graphics, icons[0], iconX, iconY, 20, 0x9c, 0, 24, 24, 0);
                }
                if ((roundFlags & 0x80) != 0 || phase == 22) {
                    int iconX = Screen.viewX + Screen.viewW - 36;
                    int iconY = Screen.viewY + Screen.viewH - 24;
                    Util.drawRegion(graphics, icons[0], iconX, iconY, 20, 0x6c, 0, 24, 24, 0);
                    if ((Screen.dialogFlags & 0x80) == 0) {
                        int leftX = Screen.viewX;
                        Util.drawRegion(graphics, icons[0], leftX, iconY, 20, 0xb4, 0, 24, 24, 0);
                    }
                }
            }
            return;
        }
        if ((phaseFlags & 0x1000) != 0) {
            phaseFlags &= ~0x1000;
        }
    }

    /**
     * Sorts drawList by signed depth, smallest first, and draws top parts in that order. Example:
     * depths 40 then 10 are swapped so 10 is drawn first. The player's part is skipped in phase 22
     * and entity parts in player modes 12 and 13.
     */
    public static void drawSorted(Graphics graphics) {
        if (drawCount == 0) {
            return;
        }
        // sort draw entries by their screen depth
        for (int pass = 0; pass < drawCount - 1; pass++) {
            for (int i = pass + 1; i < drawCount; i++) {
                int first = drawList[pass];
                int second = drawList[i];
                if ((short) (first & 0xffff) > (short) (second & 0xffff)) {
                    drawList[pass] = second;
                    drawList[i] = first;
                }
            }
        }

        for (int i = 0; i < drawCount; i++) {
            int entry = drawList[i];
            int kind = (entry >> 16) & 0xff;
            int slot = entry >> 24;
            switch (kind) {
                case 0:
                    if (phase != 22) {
                        player.drawTop(graphics);
                    }
                    break;
                case 1:
                    if (player.mode != 12 && player.mode != 13) {
                        actors[slot].drawTop(graphics);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the first entity without flag 8, clears its motion and spawns it by kind: 1-3 with
     * spawn, 4, 7, 11 and 14 with spawnTyped. Returns its actor index 1-16, or -1 when every
     * entity has flag 8. Other kinds return the index with the slot cleared but not spawned.
     */
    public static int findFreeActor(int x0, int y0, int kind, int slotArg, int param1, int param2, boolean flag) {
        int i = 0;
        while (i < 16) {
            Entity actor = (Entity) actors[1 + i];
            if ((actor.flags & 8) != 0) {
                i++;
                continue;
            }
            actor.flags &= ~0x100000;
            actor.flags &= ~0x10;
            actor.accX = 0;
            actor.accY = 0;
            actor.velX = 0;
            actor.velY = 0;
            actor.timer = 0;
            switch (kind) {
                case 1:
                case 2:
                case 3:
                    actor.spawn(x0, y0, kind, param1, param2);
                    break;
                case 4:
                case 7:
                case 11:
                case 14:
                    actor.spawnTyped(kind, x0, y0, slotArg, param1, param2);
                    break;
                default:
                    break;
            }
            return 1 + i;
        }
        return -1;
    }

    /**
     * Only negative damage to entities with trait 2 counts.
     */
    public static void onActorHit(int damage, Entity actor) {
        if (actor != null && damage < 0 && (actor.traits & 2) != 0) {
            saveState[4]++;
            roundFlags |= 0x800;
        }
    }

    /**
     * Opens dialog code: stops the player unless in mode 7, phase 23 or with player flag 0x4000,
     * pauses actors with an untimed overlay and sets round flags 0x80 and 0x80000. The text width
     * leaves 48 pixels for a portrait.
     */
    public static void showDialog(int code) {
        if (player.mode != 7 && phase != 23 && (player.flags & 0x4000) == 0) {
            player.stop();
            player.setAnimation(spriteTable[21]);
        }
        cueAccum = 0;
        setOverlay(true, -1, true);
        roundFlags |= 0x80080;
        portraitX = 0;
        Screen.openDialog(code, -1, Screen.viewW - 48, 0, 0, 0);
    }

    /**
     * Undoes showDialog: lifts the overlay, picks the phase again, clears round flags 0x80,
     * 0x80000 and 0x400000, frees portraits and clears the screen.
     */
    public static void closeDialog() {
        setOverlay(false, 0, false);
        choosePhase();
        roundFlags &= ~0x480080;
        roundFlags |= 0x200;
        releasePortraits();
        Screen.repaintAll();
    }

    /**
     * Plays pendingCode once and clears it.
     */
    public static void playPendingCue() {
        if (pendingCode != -1) {
            playCue(pendingCode);
            pendingCode = -1;
        }
    }

    /**
     * Shows a cue's dialog. Cues whose bit is set in saveSource's cue table are shown once; the
     * bit at code - 0xef in saveState records that.
     */
    public static void playCue(int code) {
        boolean fire = true;

        if (cueExists(code)) {
            if (Screen.testFlag(saveState, code - 0xef, 0, 1, cueBitsOffset)) {
                fire = false;
            } else {
                Screen.setFlag(saveState, code - 0xef, 0, 1, cueBitsOffset);
            }
        }
        // Cues 0x104-0x10a have 16-byte cueTable rows, and a kind 3 cue switches to 0x119 when all
        // three stats are 5. The flag was just set for a first-time one-shot cue, so this test
        // passes only while a cue's flag is clear.
        if (!Screen.testFlag(saveState, code - 0xef, 0, 1, cueBitsOffset) && code >= 0x104 && code < 0x10b) {
            int cueOff = (code - 0x104) * 16;
            byte cueKind = cueTable[0 + cueOff];

            if (cueKind == 3 && saveState[30] == 5 && saveState[31] == 5 && saveState[32] == 5) {
                code = 0x119;
            }
        }
        if (fire) {
            showDialog(code);
        }
    }

    /**
     * Loads the portraits named in the dialog text and fills the cue's amount parameter; tickGame
     * calls it once when the dialog reaches state 31.
     */
    public static void prepareDialog() {
        if (Screen.dialogText == null) {
            return;
        }

        int i;
        int slotIdx;
        for (i = 0; i < portraits.length; i++) {
            portraits[i] = null;
        }
        // '@' followed by a letter selects the portrait to show
        for (i = 0; i < Screen.dialogText.length; i++) {
            if (Screen.dialogText[i] == '@') {
                // '@' and a letter selects a portrait case-insensitively. Example: '@B' gives
                // index 1.
                slotIdx = ((Screen.dialogText[++i] | 0x20) - 97);
                if (slotIdx < portraits.length && portraits[slotIdx] == null) {
                    if (portraitIds[slotIdx] != -1) {
                        portraits[slotIdx] = Util.loadSprite(portraitIds[slotIdx] & 0xff, 0);
                    } else {
                        portraits[slotIdx] = null;
                    }
                }
            }
        }
        if (Screen.dialogId >= 0x104 && Screen.dialogId < 0x10b) {
            int cueOff = (Screen.dialogId - 0x104) * 16;
            int cueKind = cueTable[0 + cueOff] & 0xff;
            int cueTarget = cueTable[2 + cueOff] & 0xff;
            byte cueMulSource = cueTable[7 + cueOff];
            int cueAmount = cueTable[5 + cueOff] & 0xff;
            if (cueKind == 3) {
                // Kind 3 amounts grow with the three stats plus 1. Example: stats 1, 2 and 0
                // triple the amount.
                cueAmount *= saveState[0x1e] + saveState[0x1f] + saveState[0x20] + 1;
            }
            int cueMask = cueTable[3 + cueOff] & 0xff;
            // The amount is multiplied by a save byte when row byte 7 names one.
            int cueMul = cueMulSource == -1 ? 1 : (saveState[cueMulSource] & 0xff);

            Screen.setParam(0, 0, cueAmount * cueMul, null, 0, 0);
            // Kind 6 sets its mask bits in the target byte as soon as the dialog opens.
            if (cueKind == 6) {
                saveState[cueTarget] |= cueMask;
            }
        }
    }

    /**
     * Draws the dialog and its 48-pixel portrait. portraitX switches sides when the dialog sets flag
     * 0x40.
     */
    public static void drawOverlayFrame(Graphics graphics) {
        if ((roundFlags & 0x80) == 0) {
            return;
        }
        if (Screen.dialogState == 30) {
            return;
        }
        phaseFlags &= ~0x80;
        // Marks the dialog as painted, which tickGame checks before running phase logic.
        Screen.dialogFlags |= 1;

        int sideX = 0;
        int inset = 0;

        if (Screen.portrait >= 0 && portraits[Screen.portrait] != null) {
            inset = 48;
            // The text is inset on the left only while the portrait sits at x 0.
            sideX = (Screen.dialogFlags & 0x40) == 0 ? portraitX : (portraitX == 0 ? Screen.viewW - 48 : 0);
        }

        if (!Screen.paintDialog(graphics, Screen.ticks, 0, 0, sideX == 0 ? inset : 0)) {
            return;
        }
        if (Screen.portrait < 0) {
            return;
        }
        if (portraits[Screen.portrait] != null && Screen.portrait < portraits.length) {
            if ((Screen.dialogFlags & 0x40) != 0) {
                portraitX = (portraitX == 0) ? (Screen.viewW - 48) : 0;
                Screen.dialogFlags &= ~0x40;
                Screen.dialogFlags |= 1;
            }

            int transform = portraitX == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
            Util.drawRegion(graphics, portraits[Screen.portrait], Screen.viewX + portraitX + 2, Screen.viewY + ((Screen.dialogHeight - 48) - 2) / 2, 20, 0, 0, 48, 48, transform);
        }
    }

    public static void releasePortraits() {
        if (portraits != null) {
            for (int i = 0; i < portraits.length; i++) {
                Util.releaseSprite(portraits[i]);
                portraits[i] = null;
            }
        }
    }

    /**
     * Applies one answer of a cue dialog. Each step adds a yes or no value to cueAccum; after the
     * last step the effect applies when the source covers the cost, the target is below its limit
     * and cueAccum equals the expected sum. Screen.dialogResult becomes 2 for more steps, 3 when
     * applied, 4 when not.
     */
    public static void applyCueEffect(int code, int step, int stepCount, boolean yes) {
        int base = (code - 0x104) * 16;

        byte cueKind = cueTable[0 + base];
        byte cueSource = cueTable[1 + base];
        int sourceValue;
        // Byte 22 starts a 4-byte coin count read as an int; a source of -1 counts as 255.
        if (cueSource == 22) {
            sourceValue = Screen.readInt(saveState, cueSource);
        } else if (cueSource == -1) {
            sourceValue = 255;
        } else {
            sourceValue = saveState[cueSource];
        }
        byte cueTarget = cueTable[2 + base];
        int targetValue;
        if (cueTarget == 22) {
            targetValue = Screen.readInt(saveState, cueTarget);
        } else {
            targetValue = saveState[cueTarget];
        }
        byte cueArg = cueTable[3 + base];
        int cueLimit = cueTable[4 + base] & 0xff;
        int cueAmount = cueTable[5 + base] & 0xff;

        if (cueKind == 3) {
            cueAmount *= saveState[30] + saveState[31] + saveState[32] + 1;
        }

        byte cueSum = cueTable[6 + base];
        byte cueMulSource = cueTable[7 + (Screen.dialogId - 0x104) * 16];
        byte cueMul = cueMulSource == -1 ? 1 : saveState[cueMulSource];
        // Step answers are byte pairs from row byte 8, yes then no. Example: step 2 reads bytes 10
        // and 11.
        int stepOff = (step - 1) * 2 + base;

        if (yes) {
            cueAccum += cueTable[8 + stepOff];
        } else {
            cueAccum += cueTable[9 + stepOff];
        }
        if (step >= stepCount) {
            boolean applied = sourceValue >= cueAmount * cueMul && targetValue < cueLimit && cueAccum == cueSum;

            // Kind 3 pays the cost, then adds coins for target 22, increments the target for
            // argument -1, or else opens the stat screen with no pending points. Kind 8 pays and
            // confirms the exit with round flag 0x100000.
            if (applied) {
                if (cueKind == 3) {
                    if (cueSource == 22) {
                        addCoins(-cueAmount * cueMul);
                    } else {
                        saveState[cueSource] -= cueAmount * cueMul;
                    }

                    if (cueTarget == 22) {
                        addCoins(cueArg);
                    } else if (cueArg == -1) {
                        saveState[cueTarget]++;
                    } else if (cueKind == 3) {
                        roundFlags |= 0x8000;
                        for (int idx = 0; idx < 3; idx++) {
                            levelSlots[idx] = 0;
                        }
                    } else {
                        saveState[cueTarget] = saveState[cueArg];
                    }
                } else if (cueKind == 8) {
                    roundFlags |= 0x100000;
                    if (cueSource == 22) {
                        addCoins(-cueAmount * cueMul);
                    } else {
                        saveState[cueSource] -= cueAmount * cueMul;
                    }
                }
            }

            // Kind 0 reacts to the answer total: 0 or 1 set round flag 0x20000, 1 or 3 write the
            // save.
            if (cueKind == 0) {
                switch (cueAccum) {
                    case 0:
                        roundFlags |= 0x20000;
                        break;
                    case 1:
                        roundFlags |= 0x20000;
                        flushSave();
                        break;
                    case 3:
                        flushSave();
                        break;
                    default:
                        break;
                }
            }

            Screen.dialogResult = applied ? 3 : 4;
            player.resume();
        } else {
            Screen.dialogResult = 2;
        }
    }

    /**
     * Adds to the coin int at byte 22, capped at 99999 with no lower bound. Example: 99990 + 20
     * stores 99999.
     */
    public static void addCoins(int delta) {
        int current = Screen.readInt(saveState, 22);
        if (current + delta > 99999) {
            Screen.writeInt(saveState, 22, 99999);
        } else {
            Screen.writeInt(saveState, 22, current + delta);
        }
    }

    /**
     * Returns 1 + base * (1 + scale / 10) / divisor, with a divisor of 0 or less taken as 1.
     * Example: base 20, scale 25 and divisor 3 give 21.
     */
    public static int scaleValue(int unused0, int base, int divisor, int unused1, boolean flag, int scale) {
        if (divisor <= 0) {
            divisor = 1;
        }
        return 1 + (base * (1 + (scale / 10))) / divisor;
    }

    /**
     * Rates the level 1-4, or -1 for no rating or a failed kind 15 level, by comparing a value
     * with a limit: the limit or more gives 4, three quarters 3, half 2. Kind 14 compares points,
     * kinds 16 and 17 the remaining time against half the budget, kinds 19 and 20 health against
     * the player's maximum. Example: budget 400 with 150 elapsed leaves 250 against 200, rating 4.
     */
    public static int evaluateScore() {
        int levelCode = readLevelByte(28);
        int levelIdx = levelCode - levelData[0];
        int levelKind = levelKindOf(levelCode);
        int limit = levelData[(levelIdx * 8) + 3];

        switch (levelKind) {
            case 14:
                timeBudget = player.points;
                break;
            case 15:
                break;
            case 16:
            case 17: {
                int half = timeBudget * 50 / 100;
                limit = timeBudget - half;
                timeBudget -= elapsedTime;
                break;
            }
            case 19:
            case 20:
                timeBudget = Screen.readShort(saveState, 2);
                limit = player.maxHealth;
                break;
            default:
                timeBudget = -1;
                break;
        }

        int score;
        if (timeBudget != -1) {
            if (timeBudget >= limit) {
                score = 4;
            } else if (timeBudget >= limit * 3 / 4) {
                score = 3;
            } else if (timeBudget >= limit / 2) {
                score = 2;
            } else if (timeBudget < limit / 2 && levelKind == 15) {
                score = -1;
            } else {
                score = 1;
            }
        } else {
            score = -1;
        }
        return score;
    }

    /**
     * Stores stars in the level's byte from 75 when better, sums the 55 rating bytes into the int
     * at 5 and keeps the best sum in saveBuffer at 9. Points reset either way; returns whether the
     * rating improved.
     */
    public static boolean awardScore(int stars) {
        boolean awarded = false;
        int slotIdx = readLevelByte(28) - levelData[0] - 11 + 75;

        if (stars != -1 && saveState[slotIdx] < stars) {
            saveState[slotIdx] = (byte) stars;
            int total = 0;

            for (int idx = 0; idx < 55; idx++) {
                total += saveState[75 + idx];
            }
            Screen.writeInt(saveState, 5, total);
            if (total > Screen.readInt(saveBuffer, 9)) {
                Screen.writeInt(saveBuffer, 9, total);
            }
            roundFlags |= 0x10000;
            awarded = true;
        }
        player.pointsTimer = 0;
        player.points = 0;
        return awarded;
    }

    /**
     * Turns the overlay on with a timer, where 0 is ignored, or off, and sets or clears flag 2 on
     * active entities. Round flag 0x20 records that this call froze the player and mount, so
     * turning off only unfreezes what it froze.
     */
    public static void setOverlay(boolean on, int timer, boolean pausePlayer) {
        if (on) {
            if (timer == 0) {
                return;
            }
            overlayTimer = timer;
            roundFlags |= 0x10;
            if (pausePlayer && (player.flags & 2) == 0) {
                if (player.mount != null) {
                    player.mount.flags |= 2;
                }
                roundFlags |= 0x20;
                player.flags |= 2;
            }
        } else {
            if ((roundFlags & 0x20) != 0) {
                player.flags &= ~2;
                if (player.mount != null) {
                    player.mount.flags &= ~2;
                }
            }
            roundFlags &= ~0x30;
        }

        for (int i = 0; i < 16; i++) {
            Entity actor = (Entity) actors[1 + i];
            if ((actor.flags & 8) != 0) {
                if (on) {
                    actor.flags |= 2;
                } else {
                    actor.flags &= ~2;
                }
            }
        }
    }

    /**
     * Flips the shake sign each frame, so the view moves back and forth by amount.
     */
    public static void setShake(boolean setX, boolean setY, int amount) {
        if (setX) {
            if ((frameCounter & 1) != 0) {
                Screen.shakeX = amount;
            } else {
                Screen.shakeX = -amount;
            }
        }

        if (setY) {
            if ((frameCounter & 1) != 0) {
                Screen.shakeY = amount;
            } else {
                Screen.shakeY = -amount;
            }
        }
    }

    /**
     * Loads overlay sprites and seeds particles by level flags. Flags 2 and 0x100 use twelve 7-int
     * particles in map pixels; 0x40 and 0x2000 use eight in 8.8 fixed point.
     */
    public static void initParticles() {
        if (overlayImage == null && (levelFlags & 0x800) != 0) {
            overlayImage = Util.loadSprite(84, 0);
        }

        if (marker == null && (levelFlags & 0x40) != 0) {
            marker = Util.loadSprite(68, 0);
        }

        int idx;
        if ((levelFlags & 2) != 0 || (levelFlags & 0x100) != 0) {
            for (idx = 0; idx < 84; idx += 7) {
                int viewBase = Screen.mainLayer * 22;

                particles[0 + idx] = Screen.random(Screen.mapX + Screen.layerData[10 + viewBase] - 48, Screen.mapX + Screen.layerData[10 + viewBase] + Screen.layerData[12 + viewBase] + 48);
                particles[1 + idx] = Screen.random(Screen.mapY + Screen.layerData[11 + viewBase], Screen.mapY + Screen.layerData[11 + viewBase] + Screen.layerData[13 + viewBase]);

                int size, length;
                particles[2 + idx] = Screen.random(6, 8);

                if ((levelFlags & 0x100) != 0) {
                    // Flag 0x100 uses size 1-3 with length size + 2, flag 2 size 6-8 with length
                    // 48-60; a speed of 80-200 scales both into per-frame steps. Example: speed
                    // 128 and size 2 give a step of 1.
                    particles[2 + idx] = Screen.random(1, 3);
                    size = particles[2 + idx];
                    particles[3 + idx] = size + 2;
                    length = particles[3 + idx];
                } else {
                    particles[2 + idx] = Screen.random(6, 8);
                    size = particles[2 + idx];
                    particles[3 + idx] = Screen.random(48, 60);
                    length = particles[3 + idx];
                }
                int speed = Screen.random(80, 200);
                particles[4 + idx] = speed * size >> 8;
                particles[5 + idx] = speed * length >> 8;
                particles[6 + idx] = 32;
            }
        }

        if ((levelFlags & 0x40) != 0) {
            for (idx = 0; idx < 56; idx += 7) {
                resetParticle(idx, true);
                particles[6 + idx] = Screen.random(0, 18);
            }
        }

        if ((levelFlags & 0x2000) != 0) {
            // particles[4] is the ring's rotation offset, and particles[2] and [3] its centre,
            // read by drawLayer.
            particles[4] = 0;
            for (idx = 0; idx < 56; idx += 7) {
                updateParticle(idx);
            }
        }
    }

    /**
     * fromLeft true places a marker anywhere in the view; false places it left of the view, with
     * 8960 (35 pixels in 8.8, the drawn marker width) more, so it drifts in. The x speed is about
     * 512, two pixels per frame.
     */
    public static void resetParticle(int idx, boolean fromLeft) {
        int posY;

        if (fromLeft) {
            int posX = Screen.random(0, Screen.viewW << 8);
            posY = Screen.random(0, Screen.viewH << 8);
            particles[0 + idx] = posX;
        } else {
            int negX = -Screen.random(0, (Screen.viewW << 8) / 2);
            posY = Screen.random(0, Screen.viewH << 8) * 2 - (Screen.viewH << 8);
            particles[0 + idx] = negX - 8960;
        }
        particles[1 + idx] = posY;

        int velX = Screen.random(0, 8) * 2 - 8;
        int velY = Screen.random(0, 8) * 2 - 8;
        particles[2 + idx] = 512 + velX;
        particles[3 + idx] = 5 + velY * 4;
    }

    /**
     * Places particle idx / 7 on a ring of radius 7168 (28 pixels in 8.8), 32 angle units apart,
     * and picks one of 16 frames from its angle. Example: idx 14 is particle 2 at angle 64 plus
     * the offset.
     */
    public static void updateParticle(int idx) {
        int angle = ((idx / 7) * 32 + particles[4]) % 256;
        int sx = Util.polarX(7168L, angle);
        int sy = Util.polarY(7168L, angle);
        particles[0 + idx] = sx;
        particles[1 + idx] = sy;
        particles[6 + idx] = ((angle + 8) / 16) & 15;
    }

    /**
     * Draws level effects on layer 1, behind actors, or layer 2, in front, chosen by levelFlags;
     * flag 8 also shakes the view every frame.
     */
    public static void drawLayer(Graphics graphics, int layer) {
        if ((levelFlags & 0x200) != 0 && layer == 1) {
            short bandH = levelData[(saveState[28] * 8) + 6];
            // The band bobs by a sine times its height; waveOffset ends as that bob minus the
            // height.
            waveOffset = Util.sin(frameCounter * 4) * bandH >> 16;
            int bandY = Screen.layerData[22 * Screen.mainLayer + 5] - bandH + waveOffset;
            int horizon = Screen.toScreenY(Screen.mainLayer, bandY) + Screen.shakeY;

            graphics.setColor(1084415);
            graphics.fillRect(Screen.viewX, horizon + (bandH >> 1), Screen.viewW, Screen.viewH - horizon);
            // Seven columns a sixth of the view wide, each at its own sine phase.
            for (int col = 0; col < 7; col++) {
                if (col <= 6) {
                    graphics.setColor(0xffffff);
                    int topY = horizon - (Util.sin(Screen.mapX + (frameCounter + col) * 14) * 3 >> 16);
                    graphics.fillRect(Screen.viewX + Screen.viewW / 6 * col, topY, Screen.viewW / 6 + 1, bandH);
                }
                graphics.setColor(43775);
                int lowY = (bandH >> 1) + horizon - (Util.sin(Screen.mapX + (frameCounter + col + 4) * 22) * 3 >> 16);
                graphics.fillRect(Screen.viewX + Screen.viewW / 6 * col, lowY, Screen.viewW / 6 + 1, bandH);
            }
            waveOffset -= bandH;
        } else if ((levelFlags & 0x2000) != 0 && layer == 2) {
            for (int idx = 0; idx < 56; idx += 7) {
                if ((phaseFlags & 4) == 0) {
                    updateParticle(idx);
                }
                // Ring particles are drawn around the centre held in particles[2] and [3].
                int px = Screen.toScreenFixedX(Screen.mainLayer, particles[2] + particles[0 + idx]) >> 8;
                int py = Screen.toScreenFixedY(Screen.mainLayer, particles[3] + particles[1 + idx]) >> 8;
                Screen.drawFrame(graphics, px, py, 13, particles[6 + idx], -1, true, 0, (byte[]) Screen.resources[pieceHandles[53]]);
            }
        } else if ((levelFlags & 0x40) != 0 && layer == 2) {
            for (int idx = 0; idx < 56; idx += 7) {
                int px = Screen.toScreenFixedX(Screen.mainLayer, particles[0 + idx]) >> 8;
                int py = Screen.toScreenFixedY(Screen.mainLayer, particles[1 + idx]) >> 8;
                Util.drawRegion(graphics, marker, px, py + 35, 20, 0, 35, 35, 32, 0);
            }
            for (int idx = 0; idx < 56; idx += 7) {
                int px = Screen.toScreenFixedX(Screen.mainLayer, particles[0 + idx]) >> 8;
                int py = Screen.toScreenFixedY(Screen.mainLayer, particles[1 + idx]) >> 8;
                Util.drawRegion(graphics, marker, px, py, 20, 0, 0, 35, 35, 0);

                // Markers that leave the view restart from the left.
                if (px > Screen.viewX + Screen.viewW || py > Screen.viewY + Screen.viewH) {
                    resetParticle(idx, false);
                }
                // phaseFlags 4, set while a menu is open, stops the movement.
                if ((phaseFlags & 4) == 0) {
                    particles[0 + idx] += particles[2 + idx];
                    particles[1 + idx] += particles[3 + idx];
                }
            }
        } else if (((levelFlags & 2) != 0 || (levelFlags & 0x100) != 0) && layer == 2) {
            int px, py, endX, endY;
            if ((levelFlags & 2) != 0) {
                graphics.setColor(12303291);
            } else {
                graphics.setColor(15658751);
            }

            for (int idx = 0; idx < 84; idx += 7) {
                px = Screen.viewX + (Screen.toScreenFixedX(Screen.mainLayer, particles[0 + idx] << 8) >> 8);
                py = Screen.viewY + (Screen.toScreenFixedY(Screen.mainLayer, particles[1 + idx] << 8) >> 8);
                particles[6 + idx]--;
                if (particles[6 + idx] > 0) {
                    endX = px + particles[4 + idx];
                    endY = py + particles[5 + idx];
                } else {
                    endX = px;
                    endY = py;
                }
                if ((levelFlags & 0x100) != 0) {
                    graphics.fillRect(px - (particles[2 + idx] >> 1), py, particles[2 + idx] + (particles[2 + idx] >> 1), particles[2 + idx] - (particles[2 + idx] >> 1));
                    if (particles[2 + idx] > 1) {
                        graphics.fillRect(px, py - (particles[2 + idx] >> 1), particles[2 + idx] - (particles[2 + idx] >> 1), particles[2 + idx] + (particles[2 + idx] >> 1));
                    }
                    // Flag 0x100 particles sway by a sine of their height; flag 2 particles draw
                    // streaks and move straight.
                    endX = (Util.sin((idx << 1) + py / particles[3 + idx] * 28) >> 16) * particles[2 + idx];
                    particles[0 + idx] += endX;
                    particles[1 + idx] += particles[3 + idx];
                } else {
                    graphics.drawLine(px, py, endX, endY);
                    particles[0 + idx] += particles[2 + idx];
                    particles[1 + idx] += particles[3 + idx];
                }

                int viewBase = Screen.mainLayer * 22;
                // Particles leaving the widened map, or whose streak collapsed, restart at the top
                // with a new x.
                if (particles[0 + idx] < Screen.mapX - 48
                        || particles[0 + idx] > Screen.mapX + Screen.layerData[viewBase + 12] + Screen.layerData[viewBase + 10] + 48
                        || endX == px
                        || particles[1 + idx] > Screen.mapY + Screen.layerData[viewBase + 13] + Screen.layerData[viewBase + 11]) {
                    particles[6 + idx] = 32;
                    particles[0 + idx] = Screen.random(Screen.mapX + Screen.layerData[viewBase + 10] - 48, 48 + Screen.mapX + Screen.layerData[viewBase + 10] + Screen.layerData[viewBase + 12]);
                    particles[1 + idx] = Screen.mapY + Screen.layerData[viewBase + 11];
                }
            }
        }

        if ((levelFlags & 8) != 0) {
            setShake(true, true, 4);
        }

        // Flag 0x800 tiles overlayImage around the map area and frames it with two black
        // rectangles.
        if ((levelFlags & 0x800) != 0 && layer == 2) {
            int ox = Screen.mapX + Screen.mapW;
            int oy = Screen.mapY + Screen.mapH;
            Screen.tileFill(graphics, 0, 0, Screen.mapX, Screen.viewH, overlayImage, 0, 64, 64);
            Screen.tileFill(graphics, ox, 0, Screen.viewW - ox, Screen.viewH, overlayImage, 0, 64, 64);
            Screen.tileFill(graphics, 0, 0, Screen.viewW, Screen.mapY, overlayImage, 0, 64, 64);
            Screen.tileFill(graphics, 0, oy, Screen.viewW, Screen.viewH - oy, overlayImage, 0, 64, 64);
            graphics.setColor(0);
            graphics.drawRect(Screen.viewX + Screen.mapX - 2, Screen.viewY + Screen.mapY - 2, Screen.mapW + 3, Screen.mapH + 3);
            graphics.drawRect(Screen.viewX + Screen.mapX - 1, Screen.viewY + Screen.mapY - 1, Screen.mapW + 1, Screen.mapH + 1);
        }
    }

    /**
     * With shake, the player's direction row in pieceTable picks the axes and impact / 8 the
     * amount, and a red or black tint alternates per frame. With spawnDust a mode 4 effect is
     * queued within the given ranges around x0, y0.
     */
    public static void shakeScreen(int x0, int y0, int rangeX, int rangeY, boolean spawnDust, boolean shake) {
        if (shake) {
            setShake(pieceTable[6 + 6 * player.direction + 4] != 0, pieceTable[6 + 6 * player.direction + 5] != 0, player.impact >> 3);
            if ((frameCounter & 1) != 0) {
                shadowColor = 0;
                roundFlags |= 0x4000000;
            }
            if ((frameCounter & 1) == 0) {
                shadowColor = 0xff0000;
                roundFlags |= 0x4000000;
            }
        }

        if (spawnDust) {
            enqueue(0, x0 + (Screen.random(0, rangeX) - (rangeX >> 1) << 8) >> 8, y0 + (Screen.random(0, rangeY) - (rangeY >> 1) << 8) >> 8, 0, 0, 0, 4);
        }
    }

    /**
     * Draws hours, minutes, seconds and hundredths, each part passing on the next x. Example: 3725
     * seconds with all parts give 1h, 02 and 05.
     */
    public static void drawTime(Graphics graphics, int seconds, int x0, int y0, boolean showHours, boolean showMinutes, boolean showSeconds, boolean showFraction) {
        if (showHours) {
            x0 = Screen.drawNumber(graphics, seconds / 3600, x0, y0, 2, false, -1, 0);
            if (showMinutes) {
                x0 = Screen.drawChar(graphics, 'h', x0, y0, 0, -1);
            }
            seconds -= seconds / 3600 * 3600;
        }
        if (showMinutes) {
            x0 = Screen.drawNumber(graphics, seconds / 60, x0, y0, 2, false, -1, 0);
            if (showSeconds) {
                x0 = Screen.drawChar(graphics, ':', x0, y0, 0, -1);
            }
            seconds -= seconds / 60 * 60;
        }
        if (showSeconds) {
            x0 = Screen.drawNumber(graphics, seconds, x0, y0, 2, false, -1, 0);
            if (showFraction) {
                x0 = Screen.drawChar(graphics, ':', x0, y0, 0, -1);
            }
        }
        if (showFraction) {
            // The fraction comes from the remaining time in sixteenths of a second. Example: 40
            // remaining with 2 seconds gives ((640 - 512) * 100) >> 8 = 50.
            Screen.drawNumber(graphics, ((timeBudget - elapsedTime << 8) / 16 - (seconds << 8)) * 100 >> 8, x0, y0, 2, false, -1, 0);
        }
    }

    /**
     * Draws the level as two numbers: an index below 11 gives 0 and the index, otherwise 1 +
     * (index - 11) / 11 and 1 + (index - 11) % 11. Example: index 25 gives 2 and 4.
     */
    public static void drawHeader(Graphics graphics, int x0, int y0, boolean current) {
        int levelIdx = current ? readLevelByte(28) - levelData[0] : shownLevel;
        Screen.drawText(graphics, 9, x0 + 1, y0 - 3, 11, 0, 0, 0);
        Screen.drawNumber(graphics, levelIdx < 11 ? 0 : 1 + (levelIdx - 11) / 11, x0 - 13, y0, 0, false, -1, 0);
        Screen.drawNumber(graphics, levelIdx < 11 ? levelIdx : 1 + (levelIdx - 11) % 11, x0 + 9, y0, 0, false, -1, 0);
    }

    /**
     * Draws a white box of the measured text height plus 10, at least 30, at the top for place 0
     * or the bottom otherwise, and returns that height. withLevel shifts the text left by three
     * quarters of its width and draws the level number to its right.
     */
    public static int drawBanner(Graphics graphics, int place, int textId, boolean withLevel) {
        int lineH = Screen.drawText(null, textId, 0, 0, -757, 0x1000000 | Screen.viewW - 72, 0, 0) * Screen.lineHeight(0) + 10;
        if (lineH < 30) {
            lineH = 30;
        }
        int bannerY;
        if (place == 0) {
            bannerY = 0;
        } else {
            bannerY = Screen.viewH - lineH;
        }

        Screen.drawBox(graphics, 0xffffff, 0, 0, bannerY, Screen.viewW, lineH, 2);
        if (withLevel) {
            int midX = Screen.viewW / 2;
            int textW = Screen.textWidth(0, textId);
            Screen.drawText(graphics, textId, midX - textW * 3 / 4, bannerY + 5, 11, 0x1000000 | Screen.viewW - 72, 0, 0);
            drawHeader(graphics, midX + textW * 3 / 4, bannerY + 5, false);
        } else {
            Screen.drawText(graphics, textId, Screen.viewW / 2, bannerY + 5, 11, 0x1000000 | Screen.viewW - 72, 0, 0);
        }
        return lineH;
    }

    /**
     * Draws the stat screen: a 225 by 75 box centred and raised by half the banner, three rows of
     * labels and 5-segment bars, arrows at the cursor row, and a confirm icon when exactly one
     * point is pending.
     */
    public static void drawStatDialog(Graphics graphics) {
        int dlgX = (Screen.viewW - 225) / 2;
        int dlgY = (Screen.viewH - 75) / 2;
        int textStep = Screen.lineHeight(0);
        if (textStep < 12) {
            textStep = 12;
        }
        int boxY = dlgY - drawBanner(graphics, 1, 29, false) / 2;
        Screen.drawBox(graphics, 0xffffff, 128, dlgX, boxY, 225, 75, 1);

        for (int row = 0; row < 3; row++) {
            Screen.drawText(graphics, 3 + row, dlgX + 61, boxY + 5 + textStep * row, 11, 0, -1, 0);
            drawBar(graphics, dlgX + 120, boxY + 10 + textStep * row, 80, 12, saveState[30 + row], levelSlots[0 + row]);
        }
        Screen.drawChar(graphics, '\u00b1', dlgX + 8, boxY + 10 + textStep * cursorOffsetY - 3, 0, -1);
        Screen.drawChar(graphics, '\u00b3', dlgX + 107, boxY + 10 + textStep * cursorOffsetY - 3, 0, -1);
        Screen.drawChar(graphics, '\u00b1', dlgX + 107 + 80 + 18, boxY + 10 + textStep * cursorOffsetY - 3, 0, -1);

        if (levelSlots[0] + levelSlots[1] + levelSlots[2] == 1 && (roundFlags & 4) == 0) {
            int iconY = Screen.viewY + Screen.viewH - 24;
            int iconX = Screen.viewX + Screen.viewW - 36;
            Util.drawRegion(graphics, icons[0], iconX, iconY, 20, 108, 0, 24, 24, 0);
        }
    }

    /**
     * Draws the result panel from the shown level kind's six-int menuIndex row: title, body title,
     * icon frame, body text, fill and panel colours. The static panel is drawn once (phaseFlags 8)
     * and the icons every frame, blinking every 16 frames.
     */
    public static void drawResult(Graphics graphics) {
        int lineH = Screen.lineHeight(0) - 3;
        int rowBase = 60 + (levelData[shownLevel * 8 + 1] - 14) * 6;
        int headText = menuIndex[rowBase + 0];
        int bodyText = menuIndex[rowBase + 3];
        int fillColor = menuIndex[rowBase + 4];
        int panelColor = menuIndex[rowBase + 5];
        int textW = Screen.textWidth(0, menuIndex[rowBase + 1]) + 6;
        if (textW < 210) {
            textW = 210;
        }
        int boxX = (Screen.viewW - textW) / 2 + 2;
        int bodyLines = Screen.drawText(null, bodyText, 0, 0, -757, 0x1000000 | textW - 4, 0, 0);
        int bodyH = 38;
        if (bodyH < 2 * lineH) {
            bodyH = 2 * lineH;
        }
        int textH = (bodyLines + 2) * lineH;
        int boxH;
        int boxY;
        // Short bodies with the default header height use a fixed 142-pixel box.
        if (textH < 69 && bodyH == 38) {
            textH = 69;
            boxH = 142;
            boxY = (Screen.viewH - 142) / 2;
        } else {
            boxH = bodyH + 28 + textH + 7;
            boxY = (Screen.viewH - boxH) / 2;
        }
        int rowY = boxY + 3;
        if ((phaseFlags & 8) == 0) {
            Screen.drawBox(graphics, 0, fillColor, (Screen.viewW - textW) / 2, boxY, textW, boxH, 2);
            boxY += 2;
            Screen.drawBox(graphics, panelColor, fillColor, (Screen.viewW - textW) / 2 + 2, boxY, textW - 44, bodyH, 1);
            int titleY = boxY;
            if (headText == 6) {
                drawHeader(graphics, boxX + (textW - 44) / 2, boxY + lineH + 1, false);
            } else {
                titleY += lineH >> 1;
            }
            Screen.drawText(graphics, headText, boxX + (textW - 44) / 2, titleY, 11, 0x1000000 | textW - 44, 0, 0);
            int bodyTitle = menuIndex[rowBase + 1];
            Screen.drawBox(graphics, panelColor, panelColor, (Screen.viewW - textW) / 2 + textW - 38 - 2, boxY, 38, bodyH, 1);
            int bodyY = boxY + (bodyH + 1);
            Screen.drawBox(graphics, panelColor, panelColor, boxX, bodyY, textW - 4, textH, 1);
            Screen.drawText(graphics, bodyTitle, boxX + (textW - 4) / 2, bodyY, 11, 0x1000000 | textW - 4, 0, 0);
            Screen.drawText(graphics, bodyText, boxX + (textW - 4) / 2, bodyY + lineH + 1, -757, 0x1000000 | textW - 4, 0, 0);
            int footY = bodyY + (textH + 1);
            Screen.drawBox(graphics, panelColor, fillColor, boxX, footY, textW - 4, 28, 1);
            Screen.drawText(graphics, 7, boxX + (textW - 4) / 2, footY + (28 - lineH) / 2, 11, 0x1000000 | textW - 4, 0, 0);
            if ((roundFlags & 4) == 0) {
                int leftIconX = Screen.viewX;
                int iconY = Screen.viewY + Screen.viewH - 24;
                Util.drawRegion(graphics, icons[0], leftIconX, iconY, 20, 132, 0, 24, 24, 0);
                int rightIconX = Screen.viewX + Screen.viewW - 36;
                Util.drawRegion(graphics, icons[0], rightIconX, iconY, 20, 108, 0, 24, 24, 0);
            }
            phaseFlags |= 8;
        }

        int frame = menuIndex[rowBase + 2];
        if (frameCounter % 16 <= 8) {
            frame++;
        }
        Screen.drawFrame(graphics, (Screen.viewW - textW) / 2 + textW - 38 - 2 + 19, rowY + bodyH / 2, 5, frame, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        int slotIdx = shownLevel - 11 + 75;
        byte stars = slotIdx < 0 ? 0 : saveState[slotIdx];
        // Stars map to frame 18 - stars, and 0 draws none. Example: 3 stars use frame 15.
        int starFrame = stars == 0 ? 0 : 18 - stars;
        if (starFrame > 0) {
            Screen.drawFrame(graphics, (Screen.viewW - textW) / 2 + textW - 38 - 2 + 19, rowY + bodyH / 2, 5, starFrame, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        }
    }

    /**
     * Draws the rating strip: the level header, an animation chosen by rating 1-4, and the banner
     * once it ends. Level 215 skips the strip and shows only the style frame. Round flag
     * 0x40000000 then holds the animation on its last frame.
     */
    public static void drawStatus(Graphics graphics) {
        int picked = -1;
        boolean stageChoice = readLevelByte(28) == 215;
        int rowW = Screen.textWidth(0, 6);
        int rowY = Screen.viewH - 30 >> 1;
        boolean done;

        if (!stageChoice) {
            Screen.drawGradient(graphics, Screen.viewX, rowY + Screen.viewY, Screen.viewW, 30, 0xffffff, 128, 16);
            Screen.drawText(graphics, 6, 10 + rowW / 2, rowY + 2, 11, 0x1000000 | Screen.viewW, 0, 0);
            drawHeader(graphics, Screen.viewW / 2, rowY + 2, true);

            switch (rating) {
                case 1:
                    picked = 210;
                    break;
                case 2:
                    picked = 179;
                    break;
                case 3:
                    picked = 96;
                    break;
                case 4:
                    picked = 241;
                    break;
                default:
                    picked = -1;
                    break;
            }
        }
        if (picked == -1 && !stageChoice) {
            done = true;
        } else {
            Screen.drawFrame(graphics, Screen.viewW / 2, 135, 275, Screen.styleIndex, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
            if (!stageChoice) {
                rowY += 31;
                graphics.setColor(0xffffff);
                graphics.fillRect(Screen.viewX, rowY + Screen.viewY, Screen.viewW, 30);
                graphics.setColor(128);
                graphics.fillRect(Screen.viewX, rowY + 1 + Screen.viewY, Screen.viewW, 28);
                int labelW = Screen.textWidth(0, 2);
                Screen.drawBox(graphics, 0xffffff, 128, 10, rowY + 2, labelW + 6, 26, 1);
                Screen.drawText(graphics, 2, 10 + labelW / 2 + 1, rowY + 3, 11, 0x1000000 | labelW + 6, 0, 0);

                int listY = rowY + Screen.lineHeight(0);
                Screen.drawFrame(graphics, Screen.viewW / 2, listY, 275, 5, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
                int count = Screen.frameCount((byte[]) Screen.resources[pieceHandles[1]], picked);
                if (count == 0) {
                    count = 1;
                }
                int focus = frameCounter % count;
                if ((roundFlags & 0x40000000) != 0) {
                    focus = Screen.frameCount((byte[]) Screen.resources[pieceHandles[1]], picked) - 1;
                }
                done = Screen.drawFrame(graphics, Screen.viewW / 2, listY, picked, focus, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
            } else {
                done = true;
            }
        }
        if (done) {
            roundFlags |= 0x40000000;
            drawBanner(graphics, 1, 0, false);
        }
    }

    /**
     * Draws the score from save int 5 and counters 130 and 131 with their frames.
     */
    public static void drawHud(Graphics graphics) {
        Screen.drawFrame(graphics, 0, Screen.viewH - 32, 5, 3, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        Screen.drawNumber(graphics, Screen.readShort(saveState, 5), 72, Screen.viewH - 51, 0, false, -1, 0);
        Screen.drawFrame(graphics, 50, Screen.viewH - 84, 5, 18, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        Screen.drawNumber(graphics, saveState[130], 60, Screen.viewH - 84 - 10, 0, false, -1, 0);
        Screen.drawFrame(graphics, 50, Screen.viewH - 66, 5, 19, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        Screen.drawNumber(graphics, saveState[131], 60, Screen.viewH - 66 - 10, 0, false, -1, 0);
    }

    /**
     * Draws the top HUD: health bar, coins, small bar, a time or goal display by level kind, and a
     * second bar while playerStats[3] is nonzero. hideBars draws only the time or goal part.
     */
    public static void drawTopBar(Graphics graphics, boolean hideBars) {
        int baseX = Screen.viewX;
        int baseY = Screen.viewY;
        int levelIdx = readLevelByte(28) - levelData[0];
        short levelKind = levelData[(levelIdx * 8) + 1];
        if (!hideBars) {
            if ((roundFlags & 2) != 0) {
                // Example: health 7 of 10 gives width 60 of 86.
                barWidth = Screen.readShort(saveState, 2) * 86 / player.maxHealth;
            }
            if ((roundFlags & 0x1000000) != 0) {
                barFill = playerStats[4] * 42 / playerStats[5];
            } else {
                barFill = 0;
            }
        }
        // Kinds 16-19 show remaining time in seconds (ticks / 16); kind 15 shows half of word 3
        // minus timeBudget while positive.
        if (levelKind != 17 && levelKind != 19 && levelKind != 18 && levelKind != 16) {
            if (levelKind == 15) {
                if (hideBars) {
                    return;
                }
                int remaining = levelData[(levelIdx * 8) + 3] / 2 - timeBudget;
                if (remaining > 0) {
                    Screen.drawFrame(graphics, Screen.viewW / 2, 27, 5, 20, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
                    Screen.drawNumber(graphics, remaining, Screen.viewW / 2 - 11, 53, 0, false, -1, 0);
                } else {
                    Screen.drawFrame(graphics, Screen.viewW / 2, 27, 5, 21, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
                }
            }
        } else {
            Screen.drawFrame(graphics, Screen.viewW / 2, 27, 5, 22, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
            drawTime(graphics, (levelData[(levelIdx * 8) + 3] - elapsedTime) / 16, Screen.viewW / 2 - 11, 63, false, false, true, false);
        }
        if (hideBars) {
            return;
        }
        int border = 1;
        Screen.drawBox(graphics, 0, 0xffffff, 0, 13, 126 + border * 2, 15, 1);
        Screen.drawBox(graphics, 12255232, 12255232, 38, 15, 86 + border * 2, 11, 1);
        graphics.setColor(0xffff00);
        graphics.fillRect(Screen.viewX + 38 + border, Screen.viewY + 15 + border, barWidth, 11 - 2 * border);
        Screen.drawFrame(graphics, 0, 1, 5, 0, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        Screen.drawFrame(graphics, 1, 58, 5, 2, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        Screen.drawNumber(graphics, Screen.readShort(saveState, 22), 46, 50, 0, false, -1, 0);
        if (playerStats[3] != 0) {
            int fillColor = 0xffff00;
            short barLen;
            short fillLen;
            // Lengths of 86 and more use the full bar, and fills above 86 blend the colour.
            if (playerStats[3] / 86 >= 1) {
                barLen = 86;
                if (playerStats[2] > 86) {
                    fillLen = 86;
                    fillColor = Screen.blendColor(0xffff00, 0xffff, 256 * playerStats[2] / 256);
                } else {
                    fillLen = playerStats[2];
                }
            } else {
                barLen = playerStats[3];
                fillLen = playerStats[2];
            }
            int barX = Screen.viewW - barLen - 38 + 2;
            int barY = 13;
            Screen.drawBox(graphics, 0, 0xffffff, barX, barY, Screen.viewW - barX, 15, 1);
            Screen.drawBox(graphics, 12255232, 12255232, barX + 2, barY + 2, barLen + 2, 11, 1);
            graphics.setColor(fillColor);
            graphics.fillRect(barX + 2 + barLen - fillLen + baseX + border, barY + 2 + baseY + border, fillLen, 11 - 2 * border);
            if (spriteTable[playerStats[1] + 3] != -1) {
                Screen.drawFrame(graphics, Screen.viewW - 1, 1, spriteTable[playerStats[1] + 3], 0, -1, true, 0, actors[playerStats[0]].animData);
            }
        }
        Screen.drawFrame(graphics, 35, 12, 5, 1, -1, true, 0, (byte[]) Screen.resources[pieceHandles[1]]);
        graphics.setColor(15881522);
        graphics.fillRect(Screen.viewX + 75, Screen.viewY + 4, 42, 5);
        graphics.setColor(0xff00);
        graphics.fillRect(Screen.viewX + 75, Screen.viewY + 4, barFill, 5);
    }

    /**
     * Five segments: below filled yellow, the next extra green, the rest red. Example: filled 2
     * and extra 1 give two yellow, one green, two red.
     */
    public static void drawBar(Graphics graphics, int x0, int y0, int width, int height, int filled, int extra) {
        int segW = width / 5;
        int color = 0xffff00;

        for (int seg = 0; seg < 5; seg++) {
            color = (seg >= filled + extra ? 0xff0000 : (seg >= filled ? 0x00ff00 : 0xffff00));
            Screen.drawBox(graphics, 0, color, x0 + seg * segW, y0, segW, height, 1);
        }
    }

    /**
     * States 23 and -1 close the menu over the level: menu flags cleared, overlay lifted, music
     * retry requested unless phase is 2 or 6, and in phase 6 an open dialog closed. Other states
     * open a menu over the level, and resetMusic then clears the track enterMenu requested.
     */
    public static void setState(int state) {
        GameCanvas.stateFlags &= ~0xa;
        GameCanvas.currentState = state;
        if (state == 23 || state == -1) {
            roundFlags &= ~4;
            phaseFlags &= ~4;
            phaseFlags &= ~0x20;
            setOverlay(false, 0, false);
            endMenu();
            GameCanvas.stateFlags |= 0x100000;
            if (phase != 6 && phase != 2) {
                GameCanvas.stateFlags |= 0x40000;
            }
            if (phase == 6 && (roundFlags & 0x80) != 0) {
                closeDialog();
            }
            Screen.repaintAll();
        } else {
            roundFlags |= 4;
            phaseFlags |= 4;
            enterMenu();
            resetMusic();
        }
    }

    /**
     * Save layout: 132 fixed bytes, then one bit per map object, per cue (cueBitsOffset), per
     * entity (entityBitsOffset) and per level (levelBitsOffset). Each bit array is rounded up to
     * whole bytes, so 20 bits take 3 bytes; "n + 7 >> 3" parses as (n + 7) >> 3. saveBuffer adds
     * a 13-byte header. Without a valid header, saveFlags and styleEntry take their defaults.
     */
    public static void loadSave() {
        Resource record = Util.openResource(44);
        if (record != null) {
            saveSource = Util.readBytes(record, Util.resourceSize(record));
            record.data = null;
            Util.setBitBuffer(saveSource);
            levelCount = Util.readBits(8);
            cueBitCount = Util.readBits(8);
            objectBitCount = Util.readBits(16);
            entityBitCount = Util.readBits(16);
        }
        // Example: 100 object bits take 13 bytes, so cue bits start at byte 145.
        saveSize = 132 + (objectBitCount + 7 >> 3);
        cueBitsOffset = saveSize;
        saveSize += (cueBitCount + 7 >> 3);
        entityBitsOffset = saveSize;
        saveSize += (entityBitCount + 7 >> 3);
        levelBitsOffset = saveSize;
        saveSize += (levelCount + 7 >> 3);
        saveTotal = saveSize;
        // saveBuffer holds the 13-byte header and one slot of saveSize bytes, which saveState
        // mirrors.
        saveBuffer = new byte[saveTotal + 13];
        saveState = new byte[saveSize];
        Util.loadRecord(saveBuffer);
        if (!readHeader()) {
            saveFlags = 5;
            styleEntry = 5;
        }

        cheatExtra = false;
        cheatLowerCounter = false;
        cheatCoins = false;
        cheatUpperCounter = false;
        startLevel = -1;
        launchUrl = readLaunchUrl(GameCanvas.mainApp);
    }

    public static void releaseSave() {
        saveSource = null;
        saveState = null;
        saveBuffer = null;
        launchUrl = null;
    }

    /**
     * Reads the stored record and copies slot saveSlot into saveState, discarding changes made
     * since the last flush.
     */
    public static void reloadSave() {
        Util.loadRecord(saveBuffer);
        copySaveBlock(saveSlot, 0);
    }

    /**
     * Copies saveState into its slot, then writes the header with a fresh checksum and stores the
     * record.
     */
    public static void flushSave() {
        copySaveBlock(saveSlot, 1);
        storeSave();
    }

    /**
     * Mode 0 reads the slot into saveState, mode 1 writes saveState into it.
     */
    private static void copySaveBlock(int slot, int mode) {
        Util.setBitBuffer(saveBuffer);
        // The shift applies to the whole sum. Example: slot 1 with saveSize 200 starts at byte
        // 213, bit 1704.
        Util.bitPos = 13 + slot * saveSize << 3;
        if (mode == 0) {
            for (int i = 0; i < saveSize; i++) {
                saveState[i] = (byte) Util.readBits(8);
            }
        } else if (mode == 1) {
            for (int i = 0; i < saveSize; i++) {
                Util.writeBits(saveState[i] & 0xFF, 8);
            }
        }
    }

    /**
     * Reads bits at a byte offset within a slot, shifted to a bit position the same way.
     */
    public static int readSaveField(int slot, int offset, int bits) {
        Util.setBitBuffer(saveBuffer);
        Util.bitPos = 13 + slot * saveSize + offset << 3;
        return Util.readBits(bits);
    }

    /**
     * Header layout: bytes 0-2 must be 6, 13 and 1; byte 3 is saveFlags, byte 4 styleEntry, and
     * bytes 5-8 the checksum of the bytes from 9 onward.
     */
    public static boolean readHeader() {
        Util.setBitBuffer(saveBuffer);
        Util.bitPos = 0;
        byte magicA = (byte) Util.readBits(8);
        byte magicB = (byte) Util.readBits(8);
        byte magicC = (byte) Util.readBits(8);
        saveFlags = (byte) Util.readBits(8);
        styleEntry = (byte) Util.readBits(8);
        int stored = (Util.readBits(16) << 16) + Util.readBits(16);

        if (magicA == 6 && magicB == 13 && magicC == 1) {
            return checksumSave(9, saveTotal + 4) == stored;
        }
        return false;
    }

    /**
     * Writes the header readHeader checks; the checksum covers bytes 9 to the end, so slot data
     * must already be in saveBuffer.
     */
    public static void storeSave() {
        Util.setBitBuffer(saveBuffer);
        Util.bitPos = 0;
        Util.writeBits(6, 8);
        Util.writeBits(13, 8);
        Util.writeBits(1, 8);
        Util.writeBits(saveFlags, 8);
        Util.writeBits(styleEntry, 8);
        int checksum = checksumSave(9, saveTotal + 4);
        Util.writeBits(checksum >> 16, 16);
        Util.writeBits(checksum & 0xFFFF, 16);
        Util.saveRecord(saveBuffer);
    }

    /**
     * Sums signed bytes; start 9 with count saveTotal + 4 ends at the last byte of saveBuffer.
     */
    public static int checksumSave(int start, int count) {
        int sum = 0;
        for (int i = start; i < start + count; i++) {
            sum += saveBuffer[i];
        }
        return sum;
    }

    /**
     * saveSource starts with 6 count bytes, then two bytes per level for object bases and two for
     * entity bases, then one bit per cue from code 0xef.
     */
    public static boolean cueExists(int code) {
        Util.setBitBuffer(saveSource);
        Util.bitPos = (6 + levelCount * 4 << 3) + (code - 0xef);
        return Util.readBits(1) != 0;
    }

    /**
     * Returns the level's object base plus offset. Example: level 3 reads the word at byte 12.
     */
    public static int readSaveWord(int level, int offset) {
        Util.setBitBuffer(saveSource);
        Util.bitPos = 6 + level * 2 << 3;
        return offset + Util.readBits(16);
    }

    /**
     * Same for entity bases, which follow the levelCount object bases.
     */
    public static int readSaveWordAt(int level, int offset) {
        Util.setBitBuffer(saveSource);
        Util.bitPos = 6 + levelCount * 2 + level * 2 << 3;
        return offset + Util.readBits(16);
    }

    /**
     * Clears saveState and writes new-game defaults: level bytes, stat levels, coins, health and
     * score, then the chosen start options.
     */
    public static void resetSave() {
        for (int i = 0; i < saveState.length; i++) {
            saveState[i] = 0;
        }
        saveState[0] = 1;
        saveState[1] = 0;
        if (startLevel == -1) {
            // writeLevelByte stores these codes minus 149.
            writeLevelByte(26, 228);
            writeLevelByte(27, 228);
            writeLevelByte(28, 216);
            writeLevelByte(29, 228);
        } else {
            // A chosen start level sets byte 28 from levelRow and byte 29 to the raw number, and
            // copies both into 26 and 27.
            writeLevelByte(28, levelRow(149 + startLevel));
            writeLevelByte(29, startLevel);
            saveState[26] = saveState[28];
            saveState[27] = saveState[29];
        }

        saveState[15] = 1;
        saveState[16] = 1;
        Screen.writeInt(saveState, 22, 0);
        Screen.writeInt(saveState, 11, 0);
        scoreTotal = scoreForLevel(saveState[1] & 0xFF);
        Screen.writeInt(saveState, 2, (short) maxHealth());
        Screen.writeInt(saveState, 5, 0);
        saveState[74] = 0;
        if (cheatExtra) {
            saveState[66] = 15;
        }
        if (cheatLowerCounter) {
            saveState[131] = 99;
        }
        if (cheatUpperCounter) {
            saveState[130] = 99;
        }
        if (cheatCoins) {
            Screen.writeInt(saveState, 22, 9999);
        }
    }

    public static void setStartOptions(int level, boolean extra, boolean lowerCounter, boolean coins, boolean upperCounter) {
        cheatExtra = extra;
        cheatLowerCounter = lowerCounter;
        cheatCoins = coins;
        cheatUpperCounter = upperCounter;
        startLevel = level;
    }

    /**
     * Splits a 1-based code into 11-wide rows and columns packed as row << 16 | column; 0 gives
     * row 0, column 1. Example: 13 gives row 2, column 2.
     */
    public static int rowAndColumn(int code) {
        int row, col;
        if (code >= 1) {
            code--;
            row = code / 11 + 1;
            col = code % 11 + 1;
        } else {
            row = 0;
            col = 1;
        }
        return ((row & 0xFFFF) << 16) + (col & 0xFFFF);
    }

    /**
     * Codes from 160 map to 229 plus two per 11 codes, plus one for the last of each 11; lower
     * codes give 228. Example: 170 gives 230, 171 gives 231.
     */
    public static int levelRow(int code) {
        int start = 160;
        int result;

        if (code >= start) {
            result = 229 + (code - start) / 11 * 2;
            if ((code - start + 1) % 11 == 0) {
                result++;
            }
        } else {
            result = 228;
        }
        return result;
    }

    /**
     * Bytes are stored minus 149, so 0-127 read as 149-276 and a negative byte as 148. Example:
     * stored 67 reads 216.
     */
    public static int readLevelByte(int index) {
        return 149 + (saveState[index] >= 0 ? saveState[index] : -1);
    }

    /**
     * Values below 149 are stored unchanged, so they read back 149 higher.
     */
    public static void writeLevelByte(int index, int value) {
        saveState[index] = (byte) (value >= 149 ? value - 149 : value);
    }

    /**
     * Reads resourcePath as text; the link is what follows the prefix, returned only after
     * okPrefix and when it differs from nullName.
     */
    public static String readLaunchUrl(MIDlet midlet) {
        byte[] raw = (byte[]) Util.loadResource(midlet, resourcePath, 4);
        String text = new String(raw);
        boolean startsOk;

        if ((startsOk = text.startsWith(okPrefix)) || text.startsWith(failPrefix)) {
            String url = text.substring(okPrefix.length(), text.length());

            if (startsOk && !url.equals(nullName)) {
                return url;
            }
        }
        return null;
    }

    public static boolean launchPlatform(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
