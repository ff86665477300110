/*
 * Builds and runs one battle stage. The constructor reads a level record in a fixed order: size,
 * actor dimensions, tile indices, terrain curves, actors, enemy tanks, placed projectiles, the
 * start tank and the background color. Each frame, update advances tanks, effects and projectiles,
 * and drawBackground then drawAll render them at a scroll offset. Each Projectile adds itself to
 * projectiles and sets activeProjectile, which update clears when that projectile dies.
 * nextActiveCell alternates turns between the start tank and the enemies held in cellList.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    public final Vector projectiles = new Vector();
    public final Vector effects = new Vector();
    public final int levelWidth;
    public final int levelHeight;
    public final ProfileCurve[] sprites;
    public Actor[] actors;
    public final Tank[] cells;
    public final Tank startCell;
    public Tank activeCell;
    public Curve activeProjectile;
    public final int background;
    public int currentIndex;
    private final int tileImageIndex;
    private final int tileSetIndex;
    private Tank lastCell;
    private final Vector cellList = new Vector();

    public Level(int[] itemCounts, int armor, int maxHealth, int money, int score, DataInputStream dataInputStream,
            GameState[] gameStates, LevelScreen screen) throws Exception {
        // Fields are read in exactly this order, which must match the level data layout.
        levelWidth = dataInputStream.readShort();
        levelHeight = dataInputStream.readShort();
        currentIndex = dataInputStream.readByte();
        short actorWidth = dataInputStream.readShort();
        short actorHeight = dataInputStream.readShort();
        tileImageIndex = dataInputStream.readInt();
        tileSetIndex = dataInputStream.readInt();
        sprites = new ProfileCurve[dataInputStream.readByte()];
        int i;
        for (i = sprites.length - 1; i >= 0; i--) {
            sprites[i] = new ProfileCurve(dataInputStream);
        }
        actors = new Actor[dataInputStream.readByte()];
        for (i = actors.length - 1; i >= 0; i--) {
            actors[i] = new Actor(dataInputStream, screen, actorWidth, actorHeight);
        }
        int[][] transitionMatrix = buildTransitionTable();
        int cellStateOffset;
        // Counts the leading gameStates entries whose kind is -1, -2 or -3. For kinds -1, -2, 5 it
        // stops at index 2, so each enemy tank reads 2 bytes into offsets. The array must contain
        // some entry with another kind.
        for (cellStateOffset = 0; gameStates[cellStateOffset].kind == -1 || gameStates[cellStateOffset].kind == -2 || gameStates[cellStateOffset].kind == -3;
                cellStateOffset++) {
        }
        // Slot 0 is kept for the start tank, which is set after the enemy records. Enemies fill
        // slots from the end down to 1 in stream order, and cellList receives them in that same
        // order, so it holds enemies only.
        cells = new Tank[1 + dataInputStream.readByte()];
        for (i = cells.length - 1; i >= 1; i--) {
            byte team = dataInputStream.readByte();
            short x = dataInputStream.readShort();
            short y = dataInputStream.readShort();
            short hitPoints = dataInputStream.readShort();
            byte kind = dataInputStream.readByte();
            byte facing = dataInputStream.readByte();
            int[] offsets = new int[cellStateOffset];
            for (int j = cellStateOffset - 1; j >= 0; j--) {
                offsets[j] = dataInputStream.readByte();
            }

            cells[i] = new Tank(x, y, facing, hitPoints, kind, offsets, team, this, gameStates, transitionMatrix);
            cellList.addElement(cells[i]);
        }

        int cellCount = dataInputStream.readByte();
        for (i = cellCount - 1; i >= 0; i--) {
            // Each placed projectile record is a gameStates index byte plus x and y. That entry
            // supplies radius, damage, fuse, frame and effect, and the projectile starts with zero
            // velocity and stopped set.
            byte actorTeam = dataInputStream.readByte();
            short actorX = dataInputStream.readShort();
            short actorY = dataInputStream.readShort();
            GameState actorState = gameStates[actorTeam];
            FrameSequence animFrames = new FrameSequence();
            animFrames.setFrames(actorState.frame, new long[]{1L});
            // A projectile registers itself with the level and screen in its constructor, so the
            // result is not kept. The damage divisor is zero when blastRadius equals radius.
            new Projectile(actorX, actorY, 0, 0, actorState.radius, actorState.damage / (actorState.blastRadius - actorState.radius), actorState.fuse, actorState.damage, 5, animFrames, actorState.shotCount, screen, true, actorState.effect, actorState.statusKind, actorState.statusTime, actorState.statusDamage, this);
        }

        short startX = dataInputStream.readShort();
        short startY = dataInputStream.readShort();
        // The start tank gets the caller's items, armor, health, money and score, and team 0.
        startCell = new Tank(startX, startY, dataInputStream.readByte(), maxHealth, armor, itemCounts, 0, this, gameStates, transitionMatrix);
        startCell.money = money;
        startCell.score = score;
        background = dataInputStream.readInt();
        cells[0] = startCell;
        activeCell = startCell;
        // Overwrites the activeProjectile that each placed Projectile set in its constructor, so
        // play begins with the start tank as the tracked Curve.
        activeProjectile = startCell;
        // lastCell starts at the first enemy read, which is cellList index 0, so the first enemy
        // turn goes to index 1, or back to index 0 when there is only one enemy.
        lastCell = cells[cells.length - 1];
        startCell.updateStatus();
    }

    /**
     * Fills the level rectangle with the background color and repeats bgImage along the bottom
     * edge at steps of its width (anchor 36 is BOTTOM|LEFT). Each terrain curve is then drawn over
     * it.
     */
    public final void drawBackground(int offsetX, int offsetY, Graphics graphics, Image tileImage, Image bgImage, int areaWidth, int areaHeight) {
        graphics.setClip(0, 0, levelWidth, levelHeight);
        graphics.setColor(background);
        graphics.fillRect(0, 0, levelWidth, levelHeight);
        int tileWidth = bgImage.getWidth();
        for (int x = 0; x < levelWidth; x += tileWidth) {
            graphics.drawImage(bgImage, x + offsetX, levelHeight + offsetY, 36);
        }
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].draw(offsetX, offsetY, graphics, tileImage, tileSetIndex, tileImageIndex, areaWidth, areaHeight);
        }
    }

    /**
     * Draws in layers: actors (sheet 13 plus frame, anchored BOTTOM|HCENTER), then tanks (sheet 32
     * plus team, with sheet 37), then projectiles (sheet 37), then effects (sheet 38).
     */
    public final void drawAll(int offsetX, int offsetY, int areaWidth, int areaHeight, Graphics graphics, Image[] spriteSheets) {
        int i;
        for (i = actors.length - 1; i >= 0; i--) {
            Actor actor = actors[i];
            graphics.drawImage(spriteSheets[16 - 3 + actor.frame], actor.getX() + offsetX, actor.getY() + offsetY, 33);
        }
        for (i = cells.length - 1; i >= 0; i--) {
            Tank cell = cells[i];
            cell.draw(offsetX, offsetY, areaWidth, areaHeight, graphics, spriteSheets[31 + 1 + cell.team], spriteSheets[37], spriteSheets);
        }
        // Projectile.paint narrows the clip for each projectile, so the clip is restored to the
        // visible area before projectiles and again before effects.
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (Enumeration e = projectiles.elements(); e.hasMoreElements();) {
            Projectile projectile = (Projectile) e.nextElement();
            projectile.paint(offsetX, offsetY, graphics, spriteSheets[37]);
        }
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (Enumeration e = effects.elements(); e.hasMoreElements();) {
            AnimatedSprite effect = (AnimatedSprite) e.nextElement();
            effect.draw(offsetX, offsetY, graphics, spriteSheets[38]);
        }
    }

    public final void update(long elapsed) {
        for (int i = cells.length - 1; i >= 0; i--) {
            cells[i].update(elapsed);
        }
        int i;
        // The index advances only when the element stays, because removeElement shifts later
        // elements down one place.
        for (i = 0; i < effects.size();) {
            AnimatedSprite effect = (AnimatedSprite) effects.elementAt(i);

            if (effect.isRunning()) {
                effect.update(elapsed);
            }

            if (!effect.isRunning()) {
                effects.removeElement(effect);
            } else {
                i++;
            }
        }

        // size() is read on every pass, so projectiles created during tick, such as fragments from
        // an explosion, are appended and ticked in the same call. A dead projectile clears
        // activeProjectile only if it is still the one recorded there; a fragment created in its
        // explosion has already taken that slot.
        for (i = 0; i < projectiles.size();) {
            Projectile projectile = (Projectile) projectiles.elementAt(i);
            projectile.tick(elapsed);
            if (projectile.dead) {
                projectiles.removeElement(projectile);
                if (activeProjectile == projectile) {
                    activeProjectile = null;
                }
            } else {
                i++;
            }
        }

    }

    /**
     * From the start tank, steps round-robin through cellList from lastCell to the next idle
     * enemy; from any enemy, it returns to the start tank. The search repeats until an idle enemy
     * is found.
     */
    public final Tank nextActiveCell() {
        if (activeCell == startCell) {
            do {
                int nextIndex = (cellList.indexOf(lastCell) + 1) % cellList.size();
                lastCell = (Tank) cellList.elementAt(nextIndex);
                activeCell = lastCell;

            } while (!activeCell.isIdle());
        } else {
            activeCell = startCell;
        }

        return activeCell;
    }

    /**
     * Returns enemy health values in cellList order; the start tank is not included.
     */
    public final int[] getCellStates() {
        int[] states = new int[cellList.size()];
        for (int i = cellList.size() - 1; i >= 0; i--) {
            states[i] = ((Tank) cellList.elementAt(i)).getHealth();
        }

        return states;
    }

    /**
     * Stops at the first living enemy and returns false. It returns true when every enemy in
     * cellList is dead, and also when the list is empty.
     */
    public final boolean isComplete() {
        Enumeration e = cellList.elements();
        Tank cell;
        do {
            if (!e.hasMoreElements()) {
                return true;
            }

            cell = (Tank) e.nextElement();
        } while (cell.isDead());

        return false;
    }

    /**
     * Returns a 12 by 12 table in which each row first maps every column to its own row number,
     * after which the listed pairs are overridden. For example, row 4 column 0 gives 2, while row
     * 4 column 2 keeps 4.
     */
    public final int[][] buildTransitionTable() {
        int[][] transitionTable = new int[12][12];
        int row;
        int col;
        for (row = transitionTable.length - 1; row >= 0; row--) {
            for (col = transitionTable[row].length - 1; col >= 0; col--) {
                transitionTable[row][col] = row;
            }

        }

        row = 0;
        transitionTable[row][4] = 3;
        row = 0;
        transitionTable[row][2] = 4;
        row = 0;
        transitionTable[row][11] = 11;
        row = 1;
        transitionTable[row][7] = 4;
        row = 1;
        transitionTable[row][11] = 11;
        row = 1;
        transitionTable[row][9] = 0;
        row = 1;
        transitionTable[row][4] = 3;
        row = 2;
        transitionTable[row][4] = 3;
        row = 2;
        transitionTable[row][8] = 4;
        row = 2;
        transitionTable[row][11] = 11;
        row = 2;
        transitionTable[row][9] = 0;
        row = 3;
        transitionTable[row][7] = 0;
        row = 3;
        transitionTable[row][2] = 4;
        row = 3;
        transitionTable[row][11] = 11;
        row = 3;
        transitionTable[row][9] = 0;
        row = 4;
        transitionTable[row][4] = 3;
        row = 4;
        transitionTable[row][0] = 2;
        row = 4;
        transitionTable[row][1] = 1;
        row = 4;
        transitionTable[row][3] = 5;
        row = 4;
        transitionTable[row][5] = 6;
        row = 4;
        transitionTable[row][11] = 11;
        row = 4;
        transitionTable[row][6] = 7;
        row = 4;
        transitionTable[row][9] = 0;
        row = 4;
        transitionTable[row][10] = 10;
        row = 5;
        transitionTable[row][5] = 6;
        row = 5;
        transitionTable[row][6] = 7;
        row = 5;
        transitionTable[row][11] = 11;
        row = 5;
        transitionTable[row][9] = 0;
        row = 5;
        transitionTable[row][10] = 10;
        row = 6;
        transitionTable[row][4] = 3;
        row = 6;
        transitionTable[row][11] = 11;
        row = 6;
        transitionTable[row][9] = 0;
        row = 7;
        transitionTable[row][0] = 8;
        row = 7;
        transitionTable[row][1] = 9;
        row = 7;
        transitionTable[row][11] = 11;
        row = 7;
        transitionTable[row][9] = 0;
        row = 8;
        transitionTable[row][8] = 7;
        row = 8;
        transitionTable[row][4] = 3;
        row = 8;
        transitionTable[row][11] = 11;
        row = 8;
        transitionTable[row][9] = 0;
        row = 10;
        transitionTable[row][1] = 1;
        row = 9;
        transitionTable[row][7] = 7;
        row = 9;
        transitionTable[row][11] = 11;
        row = 9;
        transitionTable[row][9] = 0;
        return transitionTable;
    }
}
