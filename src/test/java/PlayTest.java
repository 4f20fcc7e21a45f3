/*
 * Plays inside levels by holding and pressing device keys, and reads GameCore, Screen, player and
 * entity state directly. waitPhase and waitDialog wait up to five seconds, then assert. walk holds
 * a key until a coordinate is passed, and enter brings play into a chosen level code. All tests
 * share one emulator and save, so later tests build on earlier ones, such as the star rating the
 * records test reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs inside a level, through the real MIDlet and its keys. Tests run by name: the first
 * starts a new game and the last ends the MIDlet; the others reach their level through
 * GameCore.checkExit, the call a level link makes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Builds the context for assertion messages. x and y drop the low 8 bits of posX and posY, the
     * same scale walk's targets use.
     */
    static String state() {
        Player p = GameCore.player;
        return "state " + GameCanvas.currentState + " phase " + GameCore.phase + " level " + GameCore.readLevelByte(28)
                + " player " + (p.posX >> 8) + "," + (p.posY >> 8) + " mode " + p.mode + " flags 0x" + Integer.toHexString(p.flags);
    }

    /** Waits up to five seconds for the game phase with no menu open. */
    static void waitPhase(int phase) throws InterruptedException {
        // Stops waiting only in canvas state 23, with the wanted phase and roundFlags & 4 clear,
        // which is the no-menu case. On timeout the assert fails with state().
        for (int i = 0; i < 100 && !(GameCanvas.currentState == 23 && GameCore.phase == phase && (GameCore.roundFlags & 4) == 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(state(), phase, GameCore.phase);
        Thread.sleep(150);
    }

    /** Waits up to five seconds for a dialog to show. */
    static void waitDialog() throws InterruptedException {
        for (int i = 0; i < 100 && (GameCore.roundFlags & 0x80) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("a dialog: " + state(), (GameCore.roundFlags & 0x80) != 0);
        Thread.sleep(150);
    }

    /**
     * Holds the device key until the player's x (or y) has passed to, the phase has changed or
     * five seconds are over.
     */
    static void walk(int code, boolean alongX, int to) throws InterruptedException {
        Phone.display.keyPressed(code);
        // Keys -4 and -2 move toward larger coordinates and any other key toward smaller, so
        // multiplying both sides by sign lets one test serve both. For example, with -3, sign is
        // -1 and the target is 200: x 250 gives -250 < -200, so the key stays down until x is 200
        // or less.
        int sign = code == -4 || code == -2 ? 1 : -1;
        int phase = GameCore.phase;
        // The phase check ends the walk when walking onto an exit changes the phase, so a test can
        // then wait for the new phase.
        for (int i = 0; i < 100 && GameCore.phase == phase && sign * ((alongX ? GameCore.player.posX : GameCore.player.posY) >> 8) < sign * to; i++) {
            Thread.sleep(50);
        }
        Phone.display.keyReleased(code);
        Thread.sleep(100);
    }

    /** Presses a device key (the phone delivers it a little later) and releases it once the game has taken it. */
    static void press(int code) throws InterruptedException {
        // Waits up to half a second for Screen.keyPressed to rise and up to a second for it to
        // clear, so the release comes only after the game has seen the press.
        Phone.display.keyPressed(code);
        for (int i = 0; i < 250 && !Screen.keyPressed; i++) {
            Thread.sleep(2);
        }
        for (int i = 0; i < 500 && Screen.keyPressed; i++) {
            Thread.sleep(2);
        }
        Phone.display.keyReleased(code);
        Thread.sleep(50);
    }

    /** Moves the menu selection down to the item and accepts it. */
    static void choose(int item) throws InterruptedException {
        // menuSlots[20] holds the selected row. Only down presses are sent, so for an item above
        // the selection none are sent and fire accepts the current row.
        while (GameCore.menuSlots[20] < item) {
            press(-2);
        }
        press(-5);
    }

    /** One quick strike with fire (the player attacks while fire is held). */
    static void strike() throws InterruptedException {
        Phone.display.keyPressed(-5);
        Thread.sleep(120);
        Phone.display.keyReleased(-5);
        Thread.sleep(120);
    }

    /** The first active entity of actor kind 1 or 2. */
    static Entity enemy(int kind) {
        // Scans slots 1 to 16 and skips slot 0. Throwing instead of returning null puts state() in
        // the failure.
        for (int i = 1; i < 17; i++) {
            if ((GameCore.actors[i].flags & 8) != 0 && GameCore.actors[i].kind == kind) {
                return (Entity) GameCore.actors[i];
            }
        }
        throw new AssertionError("no enemy of kind " + kind + ": " + state());
    }

    /** Strikes until the enemy is defeated, for at most forty strikes. */
    static void defeat(Entity enemy) throws InterruptedException {
        // Strikes while the flags masked with 0x20008 equal exactly 8 and the kind is not 7.
        // Callers then assert what the defeat changed.
        for (int i = 0; i < 40 && (enemy.flags & 0x20008) == 8 && enemy.kind != 7; i++) {
            strike();
        }
    }

    /** Play in level code, just loaded: a game from the title when none runs, then the level as a link enters it. */
    static void enter(int code) throws Exception {
        boolean loaded = false;
        // With no level running, a new game starts from the title's first item. If it opens in
        // phase 22, its entry dialog is closed with -6 before phase 10.
        if (GameCanvas.currentState != 23) {
            Phone.toTitle();
            choose(0);
            for (int i = 0; i < 100 && GameCore.phase != 10 && GameCore.phase != 22 && GameCore.phase != 23; i++) {
                Thread.sleep(50);
            }
            if (GameCore.phase == 22) {
                waitDialog();
                press(-6);
                waitPhase(10);
            }
            loaded = GameCore.readLevelByte(28) == code;
        }
        if (!loaded) {
            GameCore.checkExit(code);
        }
        // Waits while roundFlags & 8 is set or the phase is neither 10 nor 23. This runs whether
        // or not checkExit was called.
        for (int i = 0; i < 100 && ((GameCore.roundFlags & 8) != 0 || GameCore.phase != 10 && GameCore.phase != 23); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(state(), code, GameCore.readLevelByte(28));
    }

    @Test
    public void aNewGameOpensWithTheEntryDialogAndWalkingOntoTheDoorLeadsToTheHub() throws Exception {
        Phone.toTitle();
        choose(0);
        waitPhase(22);
        waitDialog();
        assertEquals(0xef + 7, Screen.dialogId);
        assertTrue("the player waits", (GameCore.player.flags & 2) != 0);
        press(-6);
        waitPhase(10);
        // The cue bit at cueBitsOffset in saveState must be set once the dialog closes, so the
        // dialog is shown once.
        assertTrue("shown once", Screen.testFlag(GameCore.saveState, 7, 0, 1, GameCore.cueBitsOffset));
        walk(-4, true, 300);
        waitPhase(23);
        assertEquals(228, GameCore.readLevelByte(28));
        assertEquals(216, GameCore.readLevelByte(29));
    }

    @Test
    public void aStunnedEnemyCarriesItsRiderUntilFireVaultsOffOntoIt() throws Exception {
        enter(160);
        Entity mount = enemy(1);
        walk(-2, false, 205);
        walk(-4, true, 170);
        // Strikes until the mount's mode is 7 or 8, then waits up to 0.8 s for 8 before holding -4
        // to reach the riding mode 5.
        for (int i = 0; i < 40 && mount.mode != 7 && mount.mode != 8; i++) {
            strike();
        }
        for (int i = 0; i < 40 && mount.mode != 8; i++) {
            Thread.sleep(20);
        }
        Phone.display.keyPressed(-4);
        for (int i = 0; i < 40 && GameCore.player.mode != 5; i++) {
            Thread.sleep(50);
        }
        int x = GameCore.player.posX;
        Thread.sleep(300);
        Phone.display.keyReleased(-4);
        assertEquals(state(), 5, GameCore.player.mode);
        assertTrue("the ride moves", GameCore.player.posX > x);
        assertTrue("the ride timer runs", GameCore.playerStats[4] < 100 && GameCore.playerStats[5] == 100);
        strike();
        Thread.sleep(200);
        assertTrue(state(), GameCore.player.mode != 5 && mount.hitPoints < mount.maxHealth);
    }

    @Test
    public void anObjectKindWithoutAPieceEndsTheObjectScanAndTheLevelStillLoads() throws Exception {
        // objectTable rows are five entries wide, so 4 * 5 + 0 is the first entry of row 4. It is
        // -1 only for this load and is set back to 4 in finally, so later tests in this JVM see
        // the usual table.
        GameCore.objectTable[4 * 5 + 0] = -1;
        try {
            enter(160);
        } finally {
            GameCore.objectTable[4 * 5 + 0] = 4;
        }
        waitPhase(10);
        int objects = 0;
        for (int i = 1; i < 17; i++) {
            objects += (GameCore.actors[i].flags & 8) != 0 && GameCore.actors[i].kind == 3 ? 1 : 0;
        }
        assertEquals("the three objects before it", 3, objects);
    }

    @Test
    public void defeatingAnEnemyScoresAPointThatTheTimedExitRatesIntoStarsOnTheHubDoor() throws Exception {
        enter(160);
        Entity enemy = enemy(1);
        walk(-2, false, 205);
        walk(-4, true, 170);
        defeat(enemy);
        assertEquals(1, GameCore.player.points);
        assertEquals("the target bar", enemy.actorIndex, GameCore.playerStats[0]);
        walk(-4, true, 300);
        waitPhase(11);
        // One point of two rates as 3; the hub door and the records test read that value back
        // later.
        assertEquals("1 of 2 points", 3, GameCore.rating);
        press(-5);
        // A quick fire as the hub appears, on no door, opens nothing; the next door still asks.
        for (int i = 0; i < 1000 && GameCore.phase != 23; i++) {
            Thread.sleep(2);
        }
        press(-5);
        waitPhase(23);
        // The rating sits at saveState[75 + level - 149 - 11], so level 160 maps to saveState[75].
        assertEquals(3, GameCore.saveState[75 + 160 - 149 - 11]);
        assertEquals(3, Screen.readInt(GameCore.saveState, 5));
        // The main layer grid is indexed [y / 36][x / 36], so the door at 36,108 is cell [3][1].
        // Its tile must be 19 minus the rating of 3.
        assertEquals("the star tile on the door", 19 - 3, ((short[][]) Screen.layers[Screen.mainLayer])[108 / 36][36 / 36]);
        walk(-2, false, 120);
        press(-5);
        waitPhase(12);
        press(-6);
        waitPhase(23);
    }

    @Test
    public void leavingAKind15LevelWithTooFewItemsFailsBackToTheHub() throws Exception {
        enter(161);
        int x = GameCore.player.posX;
        Thread.sleep(300);
        assertTrue("the level moves the player", GameCore.player.posX > x);
        walk(-4, true, 440);
        waitDialog();
        // At x 440 the exit shows dialog 280 instead of leaving. Fire then sends play back to hub
        // 228.
        assertEquals(280, Screen.dialogId);
        press(-5);
        waitPhase(23);
        assertEquals(228, GameCore.readLevelByte(28));
    }

    @Test
    public void leavingTheLastLevelEndsTheGameWithTheStarTotalThenTheCreditsThenTheTitle() throws Exception {
        enter(214);
        // checkExit(238) is called straight from level 214. State 18 must follow with bit 0 of
        // saveState[74] set; fire then leads to state 20 and -6 to the title.
        GameCore.checkExit(238);
        assertTrue(Phone.waitState(18));
        assertEquals(1, GameCore.saveState[74] & 1);
        press(-5);
        assertTrue(Phone.waitState(20));
        press(-6);
        assertTrue("the credits lead to the title", Phone.waitState(4));
    }

    @Test
    public void runningOutOfTimeInAKind17LevelKillsAndTheLevelStartsAgain() throws Exception {
        enter(163);
        int left = GameCore.timeBudget - GameCore.elapsedTime;
        walk(-2, false, 100);
        assertTrue("the clock runs", GameCore.timeBudget - GameCore.elapsedTime < left);
        // Leaves 8 of the time budget, so the player must reach mode 7 within two seconds. Phase 0
        // must then come before the level restarts at x 40.
        GameCore.elapsedTime = GameCore.timeBudget - 8;
        for (int i = 0; i < 40 && GameCore.player.mode != 7; i++) {
            Thread.sleep(50);
        }
        assertEquals(state(), 7, GameCore.player.mode);
        for (int i = 0; i < 100 && GameCore.phase != 0; i++) {
            Thread.sleep(50);
        }
        waitPhase(10);
        assertEquals(163, GameCore.readLevelByte(28));
        assertEquals(40, GameCore.player.posX >> 8);
        assertTrue("the clock starts again", GameCore.elapsedTime < 16);
    }

    @Test
    public void talkingToTheSignShowsItsTextPageByPage() throws Exception {
        enter(160);
        walk(-2, false, 150);
        walk(-4, true, 80);
        assertEquals(28, Screen.touchedObject);
        press(-5);
        waitDialog();
        assertEquals(0xef + 28, Screen.dialogId);
        press(-5);
        press(-5);
        Thread.sleep(300);
        assertEquals("closed after its two pages", 0, GameCore.roundFlags & 0x80);
        // A sign whose text lies below the cue codes is a plain dialog too.
        GameCore.objectTable[1 * 5 + 4] = 18;
        Thread.sleep(200);
        press(-5);
        waitDialog();
        GameCore.objectTable[1 * 5 + 4] = 28;
        assertEquals(0xef + 18, Screen.dialogId);
        for (int i = 0; i < 5 && (GameCore.roundFlags & 0x80) != 0; i++) {
            press(-5);
        }
    }

    @Test
    public void theTimedExitOfAKind18LevelWaitsForTheClockThenLeavesUnrated() throws Exception {
        enter(164);
        walk(-4, true, 300);
        Thread.sleep(300);
        assertEquals("the exit holds", 10, GameCore.phase);
        GameCore.elapsedTime = GameCore.timeBudget;
        waitPhase(23);
        // 75 + 164 - 149 - 11 is 79, level 164's rating byte, which stays 0 for this unrated exit.
        assertEquals(0, GameCore.saveState[75 + 164 - 149 - 11]);
    }

    @Test
    public void theHubsInfoBoxEntersTheLevelOnFireAndStaysOnBack() throws Exception {
        enter(228);
        // Walking down to y 120 stops on the door to 160, so fire must open phase 12 with
        // shownLevel 160 - 149, which is 11.
        walk(-2, false, 120);
        assertTrue("on the door to 160", GameCore.onLink);
        Phone.screen("hub");
        press(-5);
        waitPhase(12);
        assertEquals(160 - 149, GameCore.shownLevel);
        press(-6);
        waitPhase(23);
        walk(-1, false, 90);
        walk(-2, false, 120);
        press(-5);
        waitPhase(12);
        press(-5);
        waitPhase(10);
        assertEquals(160, GameCore.readLevelByte(28));
        Phone.screen("level");
    }

    @Test
    public void theKeyGuardBlockedByTheWallSlidesOffAndFallsWhichOpensTheExit() throws Exception {
        enter(162);
        Entity guard = enemy(2);
        // isFree is asked at x 330, shifted by 8 like posX, at the guard's own y, and must be
        // false.
        assertTrue("the wall blocks", !guard.isFree(330 << 8, guard.posY));
        walk(-4, true, 300);
        waitPhase(11);
    }

    @Test
    public void theKeyGuardChasesAndTheKind16ExitOpensOnlyOnceItIsDefeated() throws Exception {
        enter(162);
        Entity guard = enemy(2);
        walk(-4, true, 300);
        Thread.sleep(300);
        assertEquals("the exit stays shut", 10, GameCore.phase);
        int far = Math.abs(guard.posX - GameCore.player.posX) + Math.abs(guard.posY - GameCore.player.posY);
        Thread.sleep(1000);
        assertTrue("it comes closer", Math.abs(guard.posX - GameCore.player.posX) + Math.abs(guard.posY - GameCore.player.posY) < far);
        walk(-2, false, guard.posY >> 8);
        walk(-3, true, (guard.posX >> 8) + 30);
        // The bar must be the short at saveState offset 2 times 86 over maxHealth, with integer
        // division: 7 of 10 gives 7 * 86 / 10 = 60.
        GameCore.player.takeDamage(2, true, 0, 0);
        Thread.sleep(200);
        int health = Screen.readShort(GameCore.saveState, 2);
        assertEquals("the bar follows a hit", health * 86 / GameCore.player.maxHealth, GameCore.barWidth);
        defeat(guard);
        assertTrue(state(), (GameCore.roundFlags & 0x800) != 0);
        walk(-4, true, 300);
        waitPhase(11);
    }

    @Test
    public void theRecordsShowTheBestStarTotalThatTheRatingStored() throws Exception {
        Phone.toTitle();
        Phone.choose("Extras");
        assertTrue(Phone.waitState(5));
        Phone.choose("Records");
        assertTrue(Phone.waitState(7));
        // Relies on the defeating test, which sorts earlier by name, having stored 3 stars for
        // level 160 in this same emulator.
        assertEquals("the 3 stars of level 160", "Best stars 3", Phone.entry(0).trim());
    }

    @Test
    public void theShopSellsAPointThatTheStatScreenAdds() throws Exception {
        enter(160);
        walk(-4, true, 80);
        press(-5);
        waitDialog();
        // Coins are the int at saveState offset 22. The gift brings them to 20 after dialogState
        // reaches 34, and the later purchase leaves 20 - 10 = 10.
        assertEquals(0x105, Screen.dialogId);
        press(-5);
        for (int i = 0; i < 40 && Screen.dialogState != 34; i++) {
            Thread.sleep(25);
        }
        press(-5);
        Thread.sleep(300);
        assertEquals("the gift", 20, Screen.readInt(GameCore.saveState, 22));
        walk(-2, false, 290);
        walk(-4, true, 80);
        assertEquals(21, Screen.touchedObject);
        press(-5);
        waitDialog();
        assertEquals(0x104, Screen.dialogId);
        press(-5);
        press(-5);
        for (int i = 0; i < 40 && Screen.dialogState != 34; i++) {
            Thread.sleep(25);
        }
        assertEquals("yes was applied", 3, Screen.dialogResult);
        press(-5);
        waitPhase(13);
        // In phase 13, keys -2, -4 and fire add the bought point, so saveState[31] must read 1
        // back in phase 10.
        assertEquals("10 coins paid", 10, Screen.readInt(GameCore.saveState, 22));
        press(-2);
        press(-4);
        press(-5);
        waitPhase(10);
        assertEquals(1, GameCore.saveState[31]);
    }

    @Test
    public void whilePausedTheMenuTurnsSoundGoesBackToTheHubQuitsAndExits() throws Exception {
        enter(160);
        // -7 opens the pause menu in state 24 with the level waiting. Item 1 leads to state 26,
        // where -4 flips sound and -6 returns.
        press(-7);
        assertTrue(Phone.waitState(24));
        assertTrue("the level waits", (GameCore.player.flags & 2) != 0);
        choose(1);
        assertTrue(Phone.waitState(26));
        boolean sound = Util.isSoundEnabled();
        press(-4);
        assertEquals(!sound, Util.isSoundEnabled());
        press(-6);
        assertTrue(Phone.waitState(24));
        choose(2);
        assertTrue(Phone.waitState(29));
        press(-5);
        waitPhase(23);
        assertEquals(228, GameCore.readLevelByte(28));
        press(-7);
        assertTrue(Phone.waitState(24));
        choose(2);
        assertTrue(Phone.waitState(28));
        press(-5);
        assertTrue(Phone.waitState(4));
        enter(228);
        press(-7);
        assertTrue(Phone.waitState(24));
        // Item 3 leads through state 27 to 15 and ends the MIDlet's thread, which is why this
        // test's name sorts last.
        choose(3);
        assertTrue(Phone.waitState(27));
        press(-5);
        assertTrue(Phone.waitState(15));
        for (int i = 0; i < 100 && !GameCanvas.threadFinished; i++) {
            Thread.sleep(50);
        }
        assertTrue("the MIDlet ends", GameCanvas.threadFinished);
    }
}
