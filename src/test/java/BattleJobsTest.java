/*
 * Drives the running MIDlet through its battle jobs by pressing keys the way the phone sends them,
 * with JobTest starting a fresh MIDlet before each test and ending it after. Each test reaches its
 * screen through the harness helpers (newSlot, startSlot, battle, playerTurn). Those helpers wait
 * until the canvas has read the key queue and the wanted scene is loaded, so each assertion sees
 * the game's reaction and not a race with its loop. The battle state is read as a raw number from
 * the screen's state machine. Across these tests, 0 is the player's aiming turn, 1 the weapon
 * menu, 2 looking around, 3 grapple flight, 4 a message and 5 paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the shop and the battles, through the running MIDlet. */
public class BattleJobsTest extends JobTest {

    @Test
    public void levelZeroShowsTwoIntroPagesThenTheBattle() {
        // A new slot starts on level 0, and its shop first shows a "Press a key" page rather than
        // the controls page.
        ItemShopScreen shop = game.startSlot(game.newSlot("E"));
        assertTrue(drawn(shop).contains("Press a key"));
        assertFalse(drawn(shop).contains("4 6: drive"));
        game.keys(FIRE);
        // The page changes on the game's own thread, so the test polls. The scene stays the same
        // shop object while its drawn text changes.
        waitFor("the info page", () -> game.scene() == shop && drawn(shop).contains("4 6: drive"));
        game.keys(FIRE);
        // A second FIRE leaves the intro pages for a two-tank battle. The player's tank carries
        // health 150, armour 30, ten of ammo[0] and three of ammo[4], the grapple selected as
        // weapon 4 in the grapple test.
        LevelScreen battle = game.playerTurn(game.await(LevelScreen.class));
        assertEquals(2, battle.level.cells.length);
        assertEquals(150, battle.level.startCell.getHealth());
        assertEquals(30, battle.level.startCell.armor);
        assertEquals(10, battle.level.startCell.ammo[0]);
        assertEquals(3, battle.level.startCell.ammo[4]);
    }

    @Test
    public void aLaterLevelOpensTheShopWhereFiveBuysWhatTheMoneyAllows() {
        MenuScreen menu = game.newSlot("F");
        // Puts slot 0 on level 1 with ten shells, so the shop opens instead of the intro and shows
        // $30 to spend.
        game.canvas.slots[0].selectLevel(1, new int[] {10, 0, 0, 0, 0}, 150, 30, 30, 0);
        ItemShopScreen shop = game.startSlot(menu);
        assertTrue(drawn(shop).contains("$30"));
        // One FIRE buys one shell. Money goes from 30 to 10, so a shell costs 20, and the count
        // goes from 10 to 11 against a limit of 20.
        game.keys(FIRE);
        assertTrue(drawn(shop).contains("$10"));
        assertTrue(drawn(shop).contains("Owned 11 of 20"));
        // With $10 left, a second FIRE cannot afford another 20-dollar shell, and the money stays
        // unchanged.
        game.keys(FIRE);
        assertTrue("too little money buys nothing", drawn(shop).contains("$10"));
        // POUND leaves the shop. Level 1 has three tanks, and the player carries the 11 shells and
        // the remaining $10 into it.
        game.keys(POUND);
        LevelScreen battle = game.playerTurn(game.await(LevelScreen.class));
        assertEquals(3, battle.level.cells.length);
        assertEquals(11, battle.level.startCell.ammo[0]);
        assertEquals(10, battle.level.startCell.money);
    }

    @Test
    public void thePlayerMovesJumpsAndAims() {
        Tank tank = game.battle().level.startCell;
        int x = tank.getX();
        // Holding RIGHT both drives the tank and sets facing to 1. UP raises aimAngle, which stops
        // at 90.
        game.hold(RIGHT, "a move", () -> tank.getX() > x + 10);
        assertEquals(1, tank.facing);
        game.hold(UP, "aiming up", () -> tank.aimAngle >= 30);
        game.hold(UP, "the aim's top", () -> tank.aimAngle == 90);
        int before = tank.getX();
        // Key '1' jumps. The jump turns facing to -1, and the tank lands left of where it took
        // off, once it is both aiming and stopped again.
        game.keys('1');
        assertEquals(-1, tank.facing);
        waitFor("the landing", () -> tank.isAiming() && tank.isStopped());
        assertTrue(tank.getX() < before);
    }

    @Test
    public void aChargedShotFliesThenTheComputerTakesItsTurn() {
        LevelScreen battle = game.battle();
        Tank tank = battle.level.startCell;
        // Holding FIRE charges power. The shell leaves ammo[0], going from 10 to 9, and is in
        // flight before the turn passes to cells[1], the computer. playerTurn then waits for the
        // turn to come back.
        game.hold(FIRE, "the charge", () -> tank.power >= 40);
        assertEquals(9, tank.ammo[0]);
        assertFalse(battle.level.projectiles.isEmpty());
        waitFor("the computer's turn", () -> battle.level.activeCell == battle.level.cells[1]);
        game.playerTurn(battle);
    }

    @Test
    public void lettingGoOfFiveWithNoChargeKeepsTheTurn() {
        LevelScreen battle = game.battle();
        Tank tank = battle.level.startCell;
        int x = tank.getX();
        // Five is pressed and let go while four or six is held, with no charge built up. That
        // release must neither fire nor end the turn.
        game.canvas.keyPressed(RIGHT);
        waitFor("a move", () -> tank.getX() > x);
        game.canvas.keyPressed(FIRE);
        game.canvas.keyReleased(RIGHT);
        game.canvas.keyReleased(FIRE);
        // One second gives the game time to hand the turn over or spend a shell, if the release
        // were taken as a shot.
        sleep(1000);
        assertTrue(tank.isAiming());
        assertSame(tank, battle.level.activeCell);
        assertEquals("no shell went", 10, tank.ammo[0]);
        // A normal held charge still fires after that, taking the first shell.
        game.hold(FIRE, "the charge", () -> tank.power >= 40);
        assertEquals(9, tank.ammo[0]);
    }

    @Test
    public void theWeaponMenuSkipsTheTurn() {
        LevelScreen battle = game.battle();
        // STAR opens the weapon menu (state 1). Five steps right reach its "Skip turn" entry, and
        // picking it returns to state 0 and hands the turn to the computer.
        game.keys(STAR);
        assertEquals(1, stateOf(battle));
        game.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertTrue(drawn(battle).contains("Skip turn"));
        game.keys(FIRE);
        assertEquals(0, stateOf(battle));
        waitFor("the computer's turn", () -> battle.level.activeCell == battle.level.cells[1]);
    }

    @Test
    public void poundLooksAroundTheField() {
        LevelScreen battle = game.battle();
        // POUND looks around (state 2) with no projectile followed. Holding RIGHT pans cameraX
        // past 100, and POUND again returns to aiming.
        game.keys(POUND);
        assertEquals(2, stateOf(battle));
        assertNull(battle.level.activeProjectile);
        game.hold(RIGHT, "the view's pan", () -> battle.cameraX > 100);
        game.keys(POUND);
        assertEquals(0, stateOf(battle));
    }

    @Test
    public void theGrappleFliesWhereItIsSteeredAndLands() {
        LevelScreen battle = game.battle();
        Tank tank = battle.level.startCell;
        // STAR, four steps right and FIRE pick weapon 4. The next FIRE launches the grapple into
        // state 3, where RIGHT moves its landing point jumpX.
        game.keys(STAR, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(4, tank.selectedWeapon);
        int x = tank.getX();
        game.keys(FIRE);
        assertEquals(3, stateOf(battle));
        game.hold(RIGHT, "the flight", () -> tank.jumpX > x + 40);
        // The second FIRE drops the tank at jumpX, spends one of the three grapples and ends the
        // turn.
        game.keys(FIRE);
        assertEquals(tank.jumpX, tank.getX());
        assertEquals(2, tank.ammo[4]);
        waitFor("the computer's turn", () -> battle.level.activeCell == battle.level.cells[1]);
    }

    /** Puts the enemies against the player's gun with little health, and fires point-blank. */
    private void winTheBattle(LevelScreen battle) {
        // The loop starts at index 1 because the computer tanks sit there, as the turn-order rules
        // test shows. Each one is set to 5 health and placed 20 units right of the player, so one
        // tapped shot ends the battle.
        Tank player = battle.level.startCell;
        for (int i = 1; i < battle.level.cells.length; i++) {
            battle.level.cells[i].setHealth(5);
            battle.level.cells[i].setX(player.getX() + 20);
            battle.level.cells[i].setY(player.getY());
        }
        game.keys(FIRE);
        // The condition presses FIRE whenever the message state 4 shows, dismissing it, and stops
        // once the scene leaves the battle.
        waitFor("the battle's end", () -> {
            if (stateOf(battle) == 4) game.keys(FIRE);
            return game.scene() != battle;
        });
    }

    @Test
    public void winningSavesTheScoreAndTheNextLevelAndTheLastEndsWithTheSplash() {
        LevelScreen battle = game.battle();
        // Winning level 0 enters 50 points under the slot's name "A". It saves levelId 1, score 50
        // and money 450, which is 50 more than the 400 a new slot starts with.
        winTheBattle(battle);
        ItemShopScreen shop = game.await(ItemShopScreen.class);
        assertEquals(50, game.canvas.scoreValues[0]);
        assertEquals("A", game.canvas.names[0]);
        GameCanvas saved = game.saved();
        assertEquals(1, saved.slots[0].levelId);
        assertEquals(50, saved.slots[0].score);
        assertEquals(450, saved.slots[0].money);
        assertEquals(50, saved.scoreValues[0]);
        assertTrue(drawn(shop).contains("$450"));

        // POUND leaves the shop for level 1, the last level. Winning it shows the splash instead
        // of the shop and raises the score to 170, so level 1 adds 120.
        game.keys(POUND);
        winTheBattle(game.playerTurn(game.await(LevelScreen.class)));
        game.await(SplashScreen.class);
        assertEquals(170, game.canvas.scoreValues[0]);
        game.keys(FIRE);
        game.await(MenuScreen.class);
    }

    @Test
    public void losingShowsTheMessageThenTheShopAgain() {
        LevelScreen battle = game.battle();
        Tank tank = battle.level.startCell;
        // With 20 health and the gun aimed straight down at -90, the player's own shot destroys
        // the tank. After the message, the shop opens again and the saved level stays 0.
        tank.setHealth(20);
        game.hold(DOWN, "aiming at the ground", () -> tank.aimAngle == -90);
        game.keys(FIRE);
        waitFor("the message", () -> stateOf(battle) == 4);
        assertTrue(tank.isDead());
        assertTrue(drawn(battle).contains("Your tank is destroyed."));
        game.keys(FIRE);
        game.await(ItemShopScreen.class);
        assertEquals(0, game.saved().slots[0].levelId);
    }

    @Test
    public void theRightSoftKeyLeavesForTheMenuAndContinueReturns() {
        LevelScreen battle = game.battle();
        // The right soft key, -7, leaves for a menu whose first row is Continue. Continuing
        // returns the very same LevelScreen, so the battle is kept rather than rebuilt.
        game.keys(SOFT_RIGHT);
        MenuScreen menu = game.await(MenuScreen.class);
        assertEquals("Continue", menu.items.elementAt(0));
        game.keys(FIRE);
        assertSame(battle, game.await(LevelScreen.class));
    }

    @Test
    public void hidingPausesTheBattleAndAKeyResumesIt() {
        LevelScreen battle = game.battle();
        // A hide followed by a show leaves the battle paused in state 5 and drawing "Paused", and
        // any key resumes the aiming state.
        game.canvas.hideNotify();
        game.canvas.showNotify();
        assertEquals(5, stateOf(battle));
        assertTrue(drawn(battle).contains("Paused"));
        game.keys(FIRE);
        assertEquals(0, stateOf(battle));
    }
}
