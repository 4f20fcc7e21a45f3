import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the player and the entities. Positions are 1/256 px. animData is an animation
 * resource (Screen.frameAt): animId and animFrame pick the frame record, which gives bounds (body
 * 0-3, sense 4-7, attack 8-11, hotspot 12-13, in 1/256 px, mirrored while frameTransform is
 * transform 2), frameHeight (the region height), the duration in ticks and the action flag.
 * drawTop draws the frame and then steps it; animations loop. collisionMask bits: 1 the action
 * frame was entered at the last step, 2 the frame has a body box, 4 an attack box.
 */
public abstract class Actor {
    public int posX, posY, velX, velY, accX, accY, flags, mode, kind;
    public byte[] animData;
    public int[] bounds = new int[14];
    public int screenX, screenY, actorIndex, trackIndex;
    public byte sideBits, frameTransform;
    public int attributes, collisionMask, animFrame, counter, lastDirection, shakeOffset, altitude, frameHeight;
    private int animId, ticks;
    private boolean held, done;

    /**
     * Places the actor from a spawn record.
     */
    public abstract void setup(int[] data);

    /**
     * Resets the sprite state before use; animData is kept.
     */
    public void init() {
        resetFields();
    }

    public void resetFields() {
        flags = 0;
        mode = 0;
        velX = velY = accX = accY = 0;
        shakeOffset = altitude = counter = attributes = 0;
        trackIndex = -1;
        setAnimationWord(0xffff0000);
    }

    /**
     * Leaves the actor inactive, and drops the animation when all is set (its resource was freed).
     */
    public void release(boolean all) {
        flags = 0;
        if (all) {
            animData = null;
        }
    }

    public void dispose() {
        release(true);
    }

    /**
     * Body pass: the frame at the view position screenX/screenY moved by shakeOffset (the sideways
     * shake), altitude (the height) and the screen shake.
     */
    public void drawTop(Graphics graphics) {
        drawAt(graphics, ((screenX + shakeOffset) >> 8) + Screen.shakeX, ((screenY + altitude) >> 8) + Screen.shakeY);
        animate();
    }

    /**
     * Draws the current frame with its anchor at the view-relative x, y, mirrored for transform 2.
     */
    public void drawAt(Graphics graphics, int x, int y) {
        Screen.drawFrame(graphics, x, y, animId, animFrame, -1, true, frameTransform == Sprite.TRANS_MIRROR ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, animData);
    }

    /**
     * One step: done tells that the last frame has been shown; once the frame's duration has run
     * out the next frame starts, or the first after the last. holdAnimation(actor) holds the
     * frame.
     */
    public void animate() {
        done = animFrame >= Screen.frameCount(animData, animId) - 1;
        collisionMask &= ~1;
        if (!held && --ticks <= 0) {
            animFrame = done ? 0 : animFrame + 1;
            loadFrame();
        }
    }

    /**
     * The raw animation word: animation id in the high 16 bits (-1 none), frame in the low 16. A
     * new animation is not held.
     */
    public void setAnimationWord(int word) {
        animId = word >> 16;
        animFrame = word & 0xffff;
        held = false;
        done = false;
        loadFrame();
    }

    /**
     * Starts animation id from its first frame.
     */
    public void setAnimation(int id) {
        setAnimationWord(id << 16);
    }

    private void loadFrame() {
        readBounds();
        int record = Screen.frameAt(animData, animId, animFrame);
        ticks = record < 0 ? 1 : Screen.shortAt(animData, record + 6);
        collisionMask = collisionMask & 6 | (record < 0 ? 0 : Screen.shortAt(animData, record + 7) & 1);
    }

    /**
     * Transform 2 mirrors the frame, so x values change sign and the left and right edges swap.
     */
    private void readBounds() {
        int record = Screen.frameAt(animData, animId, animFrame);
        boolean mirror = frameTransform == Sprite.TRANS_MIRROR;
        for (int i = 0; i < 14; i++) {
            int value = record < 0 ? 0 : Screen.shortAt(animData, record + 8 + (mirror && i < 12 && (i & 1) == 0 ? i ^ 2 : i)) << 8;
            bounds[i] = mirror && (i & 1) == 0 ? -value : value;
        }
        frameHeight = record < 0 ? 0 : Screen.shortAt(animData, record + 3);
        collisionMask = collisionMask & 1 | (bounds[0] != bounds[2] ? 2 : 0) | (bounds[8] != bounds[10] ? 4 : 0);
    }

    /**
     * sides is kept in sideBits; a new transform re-reads the bounds for its mirroring.
     */
    public void setOrientation(byte sides, byte transform) {
        sideBits = sides;
        if (frameTransform != transform) {
            frameTransform = transform;
            readBounds();
        }
    }

    public static int animationOf(Actor actor) {
        return actor.animId;
    }

    public static boolean isAnimationDone(Actor actor) {
        return actor.done;
    }

    public static boolean isTriggerFrame(Actor actor) {
        return (actor.collisionMask & 1) != 0;
    }

    /**
     * Lets a held animation go on.
     */
    public static void resumeAnimation(Actor actor) {
        actor.held = false;
    }

    /**
     * Holds the animation on its frame (hit stun).
     */
    public static void holdAnimation(Actor actor) {
        actor.held = true;
    }

    /**
     * Sets the attributes bits in mask to value: 1 blocks the player, 2 hurts on touch, 4 pickup,
     * 8 attackable, 0x10 stamps collision, 0x20 hit with the attack box.
     */
    public static void setAttributes(Actor actor, int mask, int value) {
        actor.attributes = actor.attributes & ~mask | value & mask;
    }
}
