import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. The first startApp creates the canvas and starts the game
 * thread; a later one, after pauseApp, tells the canvas it is shown again.
 */
public class MainApp extends MIDlet {
    protected void startApp() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas(this);
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GameCanvas.instance);
            GameCanvas.startGame();
        } else {
            GameCanvas.instance.showNotify();
        }
    }

    protected void pauseApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.hideNotify();
        }
    }

    /**
     * Shuts the game down only while its thread runs; after the loop's own exit path the canvas
     * is already gone.
     */
    protected void destroyApp(boolean unconditional) {
        if (GameCanvas.instance != null && GameCanvas.running) {
            GameCanvas.waitAndShutdown();
        }
    }
}
