/*
 * Runs a full-screen game: startGame sets up the screen areas, save data, resources and status
 * text, enters state 0 and starts a thread on run(). Each cycle of that loop ticks either the menu
 * or the game, depending on currentState, then asks for a repaint and sleeps so a cycle lasts
 * about 62 ms. paint draws the matching frame, or a black overlay with the stored status text
 * while the game is hidden. The loop, paint, the key handlers and the media callback all share the
 * static stateFlags bit field. Bit 2 asks for a move to pendingState, and bit 0x100 together with
 * bit 2 asks for an exit.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable
        , PlayerListener {
    public static Graphics screenGraphics = null;
    public static MainApp mainApp;
    public static GameCanvas instance = null;
    public static Display display = null;
    /**
     * Only run sets this true, as its last step before notifyDestroyed; waitAndShutdown polls it.
     */
    public static boolean threadFinished = false;
    /**
     * While true, the loop idles in 500 ms sleeps and paint returns at once; hideNotify and
     * shutdown set it and showNotify clears it.
     */
    public static boolean paused = false;
    public static long tickCount = 0L;
    public static long lastStepResult = 0L;
    public static boolean running = false;
    public static char[] statusChars;
    public static int[] statusIndex;
    public static int currentState;
    /**
     * Read by the loop only when bit 2 of stateFlags is set.
     */
    public static int pendingState;
    public static int stateFlags;

    public boolean finished;
    public boolean suspended;
    public boolean flagSet;
    public long frameElapsed;
    public long stepResult;
    public long frameStart = 0L;

    public GameCanvas(MainApp midlet) {
        mainApp = midlet;
        stateFlags = 0;
    }

    public static void startGame() {
        Util.collectGarbage();

        // The logical screen is never smaller than 352 by 416, so a 240 by 320 canvas still gets a
        // 352 by 416 screen.
        Screen.screenW = Math.max(352, instance.getWidth());
        Screen.screenH = Math.max(416, instance.getHeight());

        Screen.setPanel(Screen.screenW, Screen.screenH, true);

        Screen.initAreas(mainApp, Screen.screenW, Screen.screenH, 36,
                36, 2);
        Screen.setArea(0, Screen.viewW, Screen.viewH, 36,
                36);
        Screen.setArea(1, Screen.viewW, 144,
                36, 36);
        Screen.configure(Screen.getResource(465), null, null);

        Util.canvas = instance;

        GameCore.loadSave();
        // The stored slot is read at once, so leaving from the title keeps a stored game.
        GameCore.reloadSave();

        Screen.setMode(1);
        Screen.loadRange(0, 0x3b, 0x1ed);
        loadStatusText();
        resetState();
        switchState(0);

        // running must be true before the thread starts, or run would skip its loop and destroy
        // the app at once.
        running = true;
        new Thread(instance).start();
    }

    public static void shutdown() {
        // Bit 8 blocks key input until switchState clears it again.
        stateFlags |= 8;
        // This clears the hidden bit 0x200000 and the resumed bit 0x400000, so no overlay state
        // remains.
        stateFlags &= ~0x600000;
        GameCore.resetMusic();
        GameCore.finishLoad(true);
        releaseResources();
        clearStatusText();

        Screen.releaseAreas();

        screenGraphics = null;
        Util.directGraphics = null;
        paused = true;

        // From here on startGame cannot run again until instance is set anew.
        instance = null;
        display = null;
    }

    public static void waitAndShutdown() {
        // The loop sees this at its next check; the poll below waits in 500 ms steps for the
        // thread to end.
        running = false;

        while (!threadFinished) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        // states below 23 belong to the menu, the rest to the game
        if (currentState < 23) {
            GameCore.endMenu();
        } else {
            GameCore.unloadLevel();
        }

        shutdown();
    }

    public void run() {
        threadFinished = false;

        while (running) {
            // bit 1 stays set while a frame is being painted
            if (paused || (stateFlags & 1) != 0) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }

                continue;
            }

            // Bit 1 marks a frame as started. paint clears it, so a new tick waits until the last
            // frame has been drawn.
            stateFlags |= 1;

            // With bit 2 clear, no state change is requested and a normal tick runs.
            if ((stateFlags & 2) == 0) {
                frameStart = System.currentTimeMillis();
                suspended = false;
                flagSet = (stateFlags & 0x20000) != 0;

                if ((suspended && flagSet) || !suspended) {
                    Screen.ticks++;
                    // A result of 1 means the game is hidden and waiting for a key, so only a
                    // repaint of the overlay follows and no tick runs.
                    stepResult = processPending();

                    if (stepResult != 1L) {
                        if (currentState < 23) {
                            finished = GameCore.updateMenu();
                        } else {
                            finished = GameCore.tickGame();
                        }

                        // A result of 2 means a key ended the hidden phase; the hidden bit is
                        // cleared after this tick so the next paint draws the real frame.
                        if (stepResult == 2L) {
                            stateFlags &= ~0x200000;
                        }

                        // When the tick reports finished, no repaint is asked for, so bit 1 is
                        // cleared here; paint would otherwise have cleared it, and without this
                        // the loop would stall.
                        if (!finished) {
                            delayIfNeeded();
                            instance.repaint();
                        } else {
                            delayIfNeeded();
                            stateFlags &= ~1;
                        }
                    } else {
                        instance.repaint();
                    }
                }

                // For example, a 20 ms cycle is followed by a 42 ms sleep, and a cycle of 62 ms or
                // more gets no sleep.
                frameElapsed = System.currentTimeMillis() - frameStart;

                // about 16 frames per second
                try {
                    if (frameElapsed < 62L) {
                        Thread.sleep(62L - frameElapsed);
                    }
                } catch (InterruptedException e) {}

                continue;
            }

            // The change request is used up here, whichever branch below handles it.
            stateFlags &= ~2;

            // Without bit 0x100 the request is a plain state change. No paint follows it, so bit 1
            // is released here.
            if ((stateFlags & 0x100) == 0) {
                switchState(pendingState);
                stateFlags &= ~1;

                continue;
            }

            // On the exit path, bit 0x800000 also asks for launchUrl to be opened through the
            // platform before shutdown.
            if ((stateFlags & 0x800000) != 0) {
                GameCore.launchPlatform(mainApp, GameCore.launchUrl);
                stateFlags &= ~0x800000;
            }

            running = false;
            shutdown();
            break;
        }

        try {
            Thread.sleep(10);
        } catch (Exception e) {}

        // This is set after the short sleep, so waitAndShutdown returns only once the loop has
        // left.
        threadFinished = true;
        mainApp.notifyDestroyed();
    }

    private void delayIfNeeded() {
        // Pending music is started on every tick that gets here, before its frame is requested.
        boolean started = GameCore.playPendingMusic();
        // This one-shot hold runs only while bit 0x100000 is set and no track was started, and
        // the bit is always cleared afterwards.
        if ((stateFlags & 0x100000) != 0 && !started) {
            Util.collectGarbage();
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }

        stateFlags &= ~0x100000;
    }

    public void paint(Graphics graphics) {
        // Repaints that come while no frame is prepared, such as those from the system, draw
        // nothing.
        if (paused || (stateFlags & 1) == 0) {
            return;
        }
        Util.directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The clip spans the whole logical screen, which can be larger than the real canvas.
        graphics.setClip(0, 0, Screen.screenW, Screen.screenH);

        if (paintHiddenOverlay(graphics) == 0) {
            if (currentState < 23) {
                GameCore.paintMenu(graphics);
            } else {
                GameCore.renderFrame(graphics);
            }

            // The resumed bit set by processPending lasts until the first normal frame has been
            // drawn.
            stateFlags &= ~0x400000;
        }

        // Releasing bit 1 lets the loop begin the next tick.
        stateFlags &= ~1;
    }

    public void keyPressed(int keyCode) {
        // Releases are blocked as well as presses, so no key state changes while bit 8 is set.
        if ((stateFlags & 8) != 0) {
            return;
        }

        Screen.setKey(Screen.mapKey(instance, keyCode), true);
    }

    public void keyReleased(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        Screen.setKey(Screen.mapKey(instance, keyCode), false);
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
        // After the canvas is shown again, the game stays on the overlay until a key is pressed.
        stateFlags |= 0x200000;

        if (!threadFinished) {
            // Music is reset only while the loop thread is still alive.
            GameCore.resetMusic();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }
        setEndOfMedia(true);
    }

    public static void setEndOfMedia(boolean endOfMedia) {
        // With sound disabled, end of media sets no flag.
        if (!Util.isSoundEnabled()) {
            return;
        }

        if (currentState < 23 && endOfMedia) {
            stateFlags |= 0x40000;
        } else if (endOfMedia) {
                stateFlags |= 0x40000;
        }
    }

    public static void switchState(int state) {
        currentState = state;
        // Ticks count from zero in each new state, and clearing bit 8 lets keys in again.
        Screen.ticks = 0;
        stateFlags &= ~8;

        if (currentState < 23) {
            GameCore.enterMenu();
            Util.collectGarbage();
        } else {
            GameCore.initLevel();
        }
    }

    public static void resetState() {
        Screen.init();
        Screen.setup(45);
        GameCore.loadMenuData();
        GameCore.loadResources();
    }

    public static void releaseResources() {
        GameCore.releaseMenuData();
        GameCore.unloadResources();
        Screen.releaseGraphics();
        Screen.releaseBuffers();
        Screen.releaseData();
        GameCore.releaseSave();
    }

    public static void loadStatusText() {
        Screen.styleIndex = GameCore.styleEntry - 5;
        Screen.loadText(257);
        // This keeps a reference to the text loaded here, so the overlay can still draw it after
        // another text is set.
        statusChars = Screen.textChars;
        statusIndex = Screen.textIndex;
    }

    public static void clearStatusText() {
        statusChars = null;
        statusIndex = null;
    }

    // 0: run normally, 1: hidden and waiting for input, 2: resume after input
    public static int processPending() {
        // A press with neither a key code nor held keys is used up and the canvas stays hidden,
        // still returning 1.
        if ((stateFlags & 0x200000) != 0) {
            if (Screen.keyPressed) {
                Screen.keyPressed = false;

                if (Screen.keyCode != 0 || Screen.keysHeld != 0) {
                    stateFlags |= 0x400000;
                    Screen.clearKeys();

                    return 2;
                }
            }

            return 1;
        }

        return 0;
    }

    public static int paintHiddenOverlay(Graphics graphics) {
        // While hidden, the whole screen is filled with black and covers the last frame.
        if ((stateFlags & 0x200000) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.screenW, Screen.screenH);
            // draw with the saved text, then restore the current one
            char[] savedChars = Screen.textChars;
            int[] savedInts = Screen.textIndex;
            Screen.setText(statusChars, statusIndex);

            // The text is centred on half the view width. Its top is placed so that two lines are
            // vertically centred; for example, viewH 416 and a line height of 20 give y 188.
            Screen.drawText(graphics, 0, Screen.viewW >> 1,
                (Screen.viewH - 2 * Screen.lineHeight(0)) >> 1, 11,
                0x1000000 | Screen.viewW, 0, 0);
            Screen.setText(savedChars, savedInts);

            // Returning 1 makes paint skip the normal frame and keep the resumed bit.
            return 1;
        }

        return 0;
    }
}
