import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Leaving from the title: Exit ends the MIDlet, and More games hands the URL on and ends it too. */
public class LeaveTest {
    private static void waitForEnd() throws InterruptedException {
        for (int i = 0; i < 100 && !GameCanvas.threadFinished; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void exitAndMoreGamesEndTheMidlet() throws Exception {
        Phone.toTitle();
        Phone.choose("Exit");
        waitForEnd();
        assertNull("exit", GameCanvas.instance);

        Phone.restart();
        Phone.toTitle();
        assertEquals("http://localhost/", GameCore.appSource);
        Phone.choose("More games");
        waitForEnd();
        assertNull("more games", GameCanvas.instance);
    }
}
