/*
 * Checks battle rules directly rather than through key presses. One MIDlet is started for the
 * whole class and left at the main menu, and battles are built from an empty slot and loaded
 * without being shown. Terrain curves are parsed from bytes written by hand. Damage, status,
 * blasts and turn order are called on the tanks and level. The computer's choices are read back
 * from AiController's private fields after one think().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Terrain, damage, blasts, the computer's weapon and the turn order, on the shipped levels. */
public class BattleRulesTest extends GameHarness {
    private static GameHarness game;

    @BeforeClass
    public static void startGame() {
        // menu() waits until the main menu is loaded, so the canvas is fully set up before the
        // tests build screens on it.
        game = start();
        game.menu();
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    /** A loaded battle on the given level, as the shop opens it, not shown. */
    private static LevelScreen battle(int levelId) {
        // An empty stream gives a blank slot named "T". The level is then set by hand, and load()
        // is called directly because the screen is never made the scene. The items, 400, 30 and
        // 150 match a new slot's start values.
        LevelData slot = new LevelData(new DataInputStream(new ByteArrayInputStream(new byte[0])), "T", 0);
        slot.levelId = levelId;
        LevelScreen screen = new LevelScreen(game.canvas, slot, new int[] {10, 0, 0, 0, 0}, 400, 30, 150);
        screen.load();
        return screen;
    }

    /**
     * Writes the fields in the order ProfileCurve reads them: the start and end points as shorts,
     * a zero short, two bytes, the lower-surface displacement, two more bytes and a long.
     */
    private static ProfileCurve curve(int sx, int sy, int ex, int ey, int lowerDisplacement) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(sx);
        out.writeShort(sy);
        out.writeShort(ex);
        out.writeShort(ey);
        out.writeShort(0);
        out.writeByte(2);
        out.writeByte(1);
        out.writeShort(lowerDisplacement);
        out.writeByte(2);
        out.writeByte(1);
        out.writeLong(1L);
        return new ProfileCurve(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void terrainHeightFollowsItsSurfacesAndIsMissingOutside() throws Exception {
        // On the slope from (0,100) to (100,200), x 50 gives the upper height 150 and a lower
        // surface with larger y. Past the end, at x 101, both heights read -100.
        ProfileCurve slope = curve(0, 100, 100, 200, 40);
        int[] y = new int[2];
        slope.evaluate(50, y);
        assertEquals(150, y[0]);
        assertTrue("the lower surface lies below", y[1] > 150);
        slope.evaluate(101, y);
        assertEquals(-100, y[0]);
        assertEquals(-100, y[1]);
        // The length, 200, is dx plus dy (100 + 100), and the point at distance 100 is halfway
        // along, (50,150). A point off the surface, such as (50,20), measures -100.
        assertEquals(200, slope.getTotalLength());
        int[] p = new int[2];
        slope.pointAtDistance(100, p);
        assertEquals(50, p[0]);
        assertEquals(150, p[1]);
        assertEquals(100, slope.measureDistance(50, 150));
        assertEquals(-100, slope.measureDistance(50, 20));
    }

    @Test
    public void aSegmentHitsTerrainAtTheSurfaceNearerItsStart() throws Exception {
        ProfileCurve flat = curve(0, 100, 100, 100, 40);
        int[] hit = new int[2];
        // A drop at x 50 from y 50 to y 120 meets the flat top at (50,100). A slanted segment
        // crossing y 100 also hits. A segment staying above, or one at x 150 outside the curve,
        // misses.
        assertTrue(flat.intersectSegment(50, 50, 50, 120, hit));
        assertEquals(50, hit[0]);
        assertEquals(100, hit[1]);
        assertTrue(flat.intersectSegment(10, 60, 30, 110, hit));
        assertEquals(100, hit[1]);
        assertFalse(flat.intersectSegment(10, 50, 90, 90, hit));
        assertFalse(flat.intersectSegment(150, 50, 150, 150, hit));
        // A level segment at y 110 lies under the top surface and never crosses y 100, yet it
        // counts as a hit.
        assertTrue("a level line into the ground", flat.intersectSegment(-20, 110, 50, 110, hit));
    }

    @Test
    public void damageIsCutByArmourAndAStatusIsNeverOverwritten() {
        Level level = battle(0).level;
        Tank player = level.startCell;
        Tank enemy = level.cells[1];
        // Armour 30 cuts 40 damage to 28, and 150 minus 28 gives 122. The status arguments are
        // ignored for the player's tank.
        player.takeDamage(40, 1, 2, 5);
        assertEquals("armour 30 takes 30 percent off", 122, player.getHealth());
        assertEquals("the player's tank takes no status", 0, player.statusKind);
        // The enemy keeps status kind 1 from the first hit, and the second hit's kind 2 does not
        // replace it. That status then ticks 5 twice, matching its arguments 2 and 5, and clears.
        // A negative health is stored as 0 and counts as dead.
        enemy.takeDamage(10, 1, 2, 5);
        enemy.takeDamage(10, 2, 3, 7);
        assertEquals(60, enemy.getHealth());
        assertEquals(1, enemy.statusKind);
        enemy.updateStatus();
        assertEquals(55, enemy.getHealth());
        enemy.updateStatus();
        assertEquals(50, enemy.getHealth());
        assertEquals(0, enemy.statusKind);
        enemy.updateStatus();
        assertEquals(50, enemy.getHealth());
        enemy.setHealth(-5);
        assertEquals(0, enemy.getHealth());
        assertTrue(enemy.isDead());
    }

    @Test
    public void aBlastHitsInFullInsideItsRadiusAndFallsOffBeyond() {
        LevelScreen screen = battle(0);
        Tank enemy = screen.level.cells[1];
        Tank player = screen.level.startCell;
        // A single frame is enough for the Projectile to be built and exploded in place.
        FrameSequence frames = new FrameSequence();
        frames.setFrames(0, new long[] {1L});
        // Exploding 20 units above the enemy, 10 beyond the radius of 10, takes 40 minus 10 times
        // 2, which is 20, from the enemy. The second blast, 3 across and 5 up (8 units), is inside
        // the radius and hits for the full 40, taking the enemy from 60 to 20.
        new Projectile(enemy.getX(), enemy.getY() - 20, 0, 0, 10, 2, 0, 40, 5, frames, 1, screen, false, 0, 0, 0, 0,
                screen.level).explode();
        assertEquals("20 units out: 40 less 10 times 2", 60, enemy.getHealth());
        assertEquals("far away: untouched", 150, player.getHealth());
        new Projectile(enemy.getX() + 3, enemy.getY() - 5, 0, 0, 10, 2, 0, 40, 5, frames, 1, screen, false, 0, 0, 0, 0,
                screen.level).explode();
        assertEquals(20, enemy.getHealth());
    }

    /**
     * Overwrites the unit's stock and miss count, then runs one think() over the screen's own
     * state machine and transition table, so the plan comes from the same state the battle uses.
     */
    private static AiController plan(LevelScreen screen, Tank unit, int[] ammo, int misses) throws Exception {
        System.arraycopy(ammo, 0, unit.ammo, 0, ammo.length);
        unit.missCount = misses;
        AiController ai = new AiController(unit, GameHarness.<TimedStateMachine>field(screen, "state"),
                GameHarness.<int[][]>field(screen, "transitions"), screen);
        ai.think();
        return ai;
    }

    private static int planFor(LevelScreen screen, Tank unit, int[] ammo, int misses) throws Exception {
        return GameHarness.<Integer>field(plan(screen, unit, ammo, misses), "targetIndex");
    }

    @Test
    public void theComputerAimsItsLaserAlongTheLineToThePlayer() throws Exception {
        LevelScreen zero = battle(0);
        Tank unit = zero.level.cells[1];
        // With slot 1 holding -1 and the other slots 0, the computer picks the laser. A count of
        // -1 is taken as stock, as the shell case also shows. Its aimIndex follows the line to the
        // player: -10 aiming down, and 16 after the player moves up to (140,137).
        AiController ai = plan(zero, unit, new int[] {0, -1, 0, 0, 0}, 0);
        assertEquals("the laser", 1, (int) GameHarness.<Integer>field(ai, "targetIndex"));
        assertEquals("from (100,148) down to (40,158)", -10, (int) GameHarness.<Integer>field(ai, "aimIndex"));
        zero.level.startCell.setX(140);
        zero.level.startCell.setY(137);
        ai = plan(zero, unit, new int[] {0, -1, 0, 0, 0}, 0);
        assertEquals("from (80,154) up to (140,137)", 16, (int) GameHarness.<Integer>field(ai, "aimIndex"));
    }

    @Test
    public void theComputerLobsWhatItHasAndFliesAwayAfterMisses() throws Exception {
        LevelScreen zero = battle(0);
        Tank unit = zero.level.cells[1];
        // The shell is preferred, and the mine is picked when only it has stock.
        assertEquals("the shell", 0, planFor(zero, unit, new int[] {-1, 0, 0, 0, 0}, 0));
        assertEquals("the mine when shells are out", 2, planFor(zero, unit, new int[] {0, 0, 2, 0, 0}, 0));
        // After three misses with a grapple in stock, level 0 gives no second stretch of ground to
        // fly to, so the miss count restarts at 0. On level 1 the grapple, weapon 4, is chosen.
        planFor(zero, unit, new int[] {-1, 0, 0, 0, 1}, 3);
        assertEquals("one stretch of ground: nowhere to fly, the count starts again", 0, unit.missCount);
        LevelScreen one = battle(1);
        assertEquals("the grapple", 4, planFor(one, one.level.cells[1], new int[] {-1, 0, 0, 0, 1}, 3));
    }

    @Test
    public void turnsAlternateBetweenThePlayerAndEachLivingComputerTank() {
        Level level = battle(1).level;
        Tank player = level.startCell;
        // Turns go computer 1, player, computer 2, player. Once cells[2] is dead it is skipped,
        // and the level is complete only when every computer tank is dead.
        assertSame(level.cells[1], level.nextActiveCell());
        assertSame(player, level.nextActiveCell());
        assertSame(level.cells[2], level.nextActiveCell());
        assertSame(player, level.nextActiveCell());
        level.cells[2].setHealth(0);
        assertSame(level.cells[1], level.nextActiveCell());
        assertSame(player, level.nextActiveCell());
        assertSame("the dead tank is passed over", level.cells[1], level.nextActiveCell());
        assertFalse(level.isComplete());
        level.cells[1].setHealth(0);
        assertTrue(level.isComplete());
    }
}
