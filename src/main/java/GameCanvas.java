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
    public static boolean threadFinished = false;
    public static boolean paused = false;
    public static long tickCount = 0L;
    public static long lastStepResult = 0L;
    public static boolean running = false;
    public static char[] backupChars;
    public static int[] backupInts;
    public static int platformVersion;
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
        DisplayHelper.loadBuffers();

        // The logical screen is never smaller than 352 x 416, whatever the device reports.
        Engine.screenWidth = Math.max(352, instance.getWidth());
        Engine.screenHeight = Math.max(416, instance.getHeight());

        Engine.setScreenSize(Engine.screenWidth, Engine.screenHeight, true);

        DisplayHelper.init(mainApp, Engine.screenWidth, Engine.screenHeight, 36,
                36, 2);
        DisplayHelper.setArea(0, Engine.viewWidth, Engine.viewHeight, 36,
                36);
        DisplayHelper.setArea(1, Engine.viewWidth, 144,
                36, 36);
        DisplayHelper.configure(Engine.getResource(465), null, null);

        DisplayHelper.canvas = instance;

        GameCore.loadSave();

        Engine.setMode(1);
        Engine.loadRange(0, 0x3b, 0x1ed);
        loadBuffers();
        resetState();
        setPlatformVersion(0);

        running = true;
        new Thread(instance).start();
    }

    public static void shutdown() {
        // Bit 8 blocks key input until setPlatformVersion clears it again.
        stateFlags |= 8;
        stateFlags &= ~0x600000;
        GameCore.resetMenu();
        GameCore.finishLoad(true);
        releaseResources();
        clearBuffers();

        DisplayHelper.release();

        screenGraphics = null;
        DisplayHelper.directGraphics = null;
        paused = true;

        instance = null;
        display = null;
    }

    public static void waitAndShutdown() {
        running = false;

        // Polls every 500 ms until run has seen running go false and exited.
        while (!threadFinished) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        // states below 23 belong to the menu, the rest to the game
        if (platformVersion < 23) {
            GameCore.endMenu();
        } else {
            GameCore.endGame();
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

            // Bit 1 marks a frame in progress. Only paint, a finished update or a state switch
            // clears it, and until then the loop just sleeps.
            stateFlags |= 1;

            // Bit 2 requests a state change. It is cleared below, and bit 0x100 then picks between
            // switching to pendingState and leaving the loop.
            if ((stateFlags & 2) == 0) {
                frameStart = System.currentTimeMillis();
                suspended = false;
                flagSet = (stateFlags & 0x20000) != 0;

                if ((suspended && flagSet) || !suspended) {
                    Engine.frameCount++;
                    stepResult = processPending();

                    // A result of 1 means the game is hidden and waiting for a key, so only the
                    // overlay is repainted and no update runs.
                    if (stepResult != 1L) {
                        if (platformVersion < 23) {
                            finished = GameCore.updateMenu();
                        } else {
                            finished = GameCore.updateGame();
                        }

                        // The hidden flag is dropped only after the update has run, on the frame
                        // where the key press was consumed.
                        if (stepResult == 2L) {
                            stateFlags &= ~0x200000;
                        }

                        if (!finished) {
                            delayIfNeeded();
                            instance.repaint();
                        } else {
                            // No repaint follows a finished update, so bit 1 must be cleared here
                            // or the loop would wait forever for a paint.
                            delayIfNeeded();
                            stateFlags &= ~1;
                        }
                    } else {
                        instance.repaint();
                    }
                }

                frameElapsed = System.currentTimeMillis() - frameStart;

                // about 16 frames per second
                try {
                    // A 62 ms budget per frame. A 20 ms frame sleeps 42 ms, and a frame over
                    // budget does not sleep.
                    if (frameElapsed < 62L) {
                        Thread.sleep(62L - frameElapsed);
                    }
                } catch (InterruptedException e) {}

                continue;
            }

            stateFlags &= ~2;

            if ((stateFlags & 0x100) == 0) {
                setPlatformVersion(pendingState);
                stateFlags &= ~1;

                continue;
            }

            if ((stateFlags & 0x800000) != 0) {
                GameCore.launch(mainApp, GameCore.appSource);
                stateFlags &= ~0x800000;
            }

            running = false;
            shutdown();
            break;
        }

        try {
            Thread.sleep(10);
        } catch (Exception e) {}

        threadFinished = true;
        mainApp.notifyDestroyed();
    }

    private void delayIfNeeded() {
        boolean ready = GameCore.isReady();
        // This one-shot hold runs only while bit 0x100000 is set and the core is not ready, and
        // the bit is always cleared afterwards.
        if ((stateFlags & 0x100000) != 0 && !ready) {
            DisplayHelper.loadBuffers();
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }

        stateFlags &= ~0x100000;
    }

    public void paint(Graphics graphics) {
        // Repaints the loop did not request are ignored, because bit 1 is clear outside a frame.
        if (paused || (stateFlags & 1) == 0) {
            return;
        }
        DisplayHelper.directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

        // While hidden, only the black overlay is drawn and the menu or game paint is skipped.
        if (paintFrame(graphics) == 0) {
            if (platformVersion < 23) {
                GameCore.paintMenu(graphics);
            } else {
                GameCore.paintGame(graphics);
            }

            stateFlags &= ~0x400000;
        }

        stateFlags &= ~1;
    }

    public void keyPressed(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }

        Engine.setKey(DisplayHelper.mapKey(instance, keyCode), true);
    }

    public void keyReleased(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        Engine.setKey(DisplayHelper.mapKey(instance, keyCode), false);
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
        // Hiding arms the overlay, so after showNotify the game stays stopped until a key is
        // pressed.
        stateFlags |= 0x200000;

        // Resetting the menu happens only while the game thread is still alive.
        if (!threadFinished) {
            GameCore.resetMenu();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }
        setEndOfMedia(false);
    }

    public static void setEndOfMedia(boolean endOfMedia) {
        if (DisplayHelper.isBlocked()) {
            return;
        }

        if (platformVersion < 23 && endOfMedia) {
            stateFlags |= 0x40000;
        } else if (endOfMedia) {
                stateFlags |= 0x40000;
        }
    }

    public static void setPlatformVersion(int version) {
        platformVersion = version;
        Engine.frameCount = 0;
        stateFlags &= ~8;

        if (platformVersion < 23) {
            GameCore.enterMenu();
            DisplayHelper.loadBuffers();
        } else {
            GameCore.enterGame();
        }
    }

    public static void resetState() {
        Engine.init();
        Engine.setup(45);
        GameCore.init();
        GameCore.loadData();
    }

    public static void releaseResources() {
        GameCore.releaseMenu();
        GameCore.releaseLevel();
        Engine.releaseGraphics();
        Engine.releaseBuffers();
        Engine.releaseData();
        GameCore.release();
    }

    public static void loadBuffers() {
        Engine.textLimit = GameCore.textWidth - 5;
        Engine.loadFont(257);
        // This keeps a reference to the font loaded here, so the overlay can still draw text after
        // another font is set.
        backupChars = Engine.fontChars;
        backupInts = Engine.fontWidths;
    }

    public static void clearBuffers() {
        backupChars = null;
        backupInts = null;
    }

    // 0: run normally, 1: hidden and waiting for input, 2: resume after input
    public static int processPending() {
        // Keys are cleared on resume so the press that dismisses the overlay does not also reach
        // the game.
        if ((stateFlags & 0x200000) != 0) {
            if (Engine.inputChanged) {
                Engine.inputChanged = false;

                if (Engine.keysPressed != 0 || Engine.keysHeld != 0) {
                    stateFlags |= 0x400000;
                    Engine.clearKeys();

                    return 2;
                }
            }

            return 1;
        }

        return 0;
    }

    public static int paintFrame(Graphics graphics) {
        if ((stateFlags & 0x200000) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            // draw with the saved font, then restore the current one
            char[] savedChars = Engine.fontChars;
            int[] savedInts = Engine.fontWidths;
            Engine.setFont(backupChars, backupInts);

            // The text is centred. For example, with viewHeight 400 and a font height of 20, y is
            // (400 - 40) >> 1 = 180.
            Engine.drawText(graphics, 0, Engine.viewWidth >> 1,
                (Engine.viewHeight - 2 * Engine.getFontHeight(0)) >> 1, 11,
                0x1000000 | Engine.viewWidth, 0, 0);
            Engine.setFont(savedChars, savedInts);

            return 1;
        }

        return 0;
    }
}
