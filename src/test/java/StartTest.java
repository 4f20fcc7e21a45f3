/*
 * Starts the MIDlet once and keys it from the splash through states 3 and 17 to the title at state
 * 4, then checks the title image is not one flat colour.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the MIDlet shows the splash, then the style list, the sound question and the title. */
public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void keysLeadFromTheSplashThroughTheFirstRunToTheTitle() throws Exception {
        assertTrue("style list", Phone.waitState(3));
        Phone.key(-5);
        assertTrue("sound question", Phone.waitState(17));
        Phone.key(-7);
        assertTrue("title", Phone.waitState(4));
        BufferedImage title = Phone.screen("title");
        int colours = 0;
        // last starts at 0, which no opaque pixel equals, so the first pixel already counts; more
        // than one change means the row varies.
        for (int x = 0, last = 0; x < 352; x++) {
            int rgb = title.getRGB(x, 250);
            colours += rgb != last ? 1 : 0;
            last = rgb;
        }
        assertTrue("the title draws something", colours > 1);
    }
}
