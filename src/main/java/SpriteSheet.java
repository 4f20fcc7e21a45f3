import javax.microedition.lcdui.Image;

/**
 * Images loaded by Util. GameCore only reads frames[0].
 */
public class SpriteSheet {
    public Image[] frames;

    public SpriteSheet(Image image) {
        frames = new Image[]{image};
    }
}
