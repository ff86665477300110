/*
 * Projectile that moves under gravity and finds collisions with terrain curves and tanks. When it
 * explodes, it adds an effect, pushes nearby sprites, damages tanks by distance and may split into
 * fragments. Its constructor registers it in the screen's sprite list and the level's projectiles,
 * and sets it as activeProjectile. The lifetime value sets the behavior: positive values explode
 * after that much elapsed time, zero explodes on the first bounce, and negative values explode on
 * hitting another curve or on bouncing off anything but terrain.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Projectile implements Curve {

    private int x;
    private int y;
    private int dx;
    private int dy;
    private int range;
    private int damage;
    private int lifetime;
    private int power;
    private int splashCount;
    private int age;
    public boolean dead;
    public FrameSequence animation;
    private boolean stopped;
    private int count;
    private final LevelScreen level;
    private final int flagA;
    private final int flagB;
    private final int flagC;
    private final int flagD;
    private Tank owner;

    public Projectile(int x, int y, int dx, int dy, int range, int damage, int lifetime, int power, int splashCount, FrameSequence animation, int count, LevelScreen screen, boolean stopped, int flagA, int flagB, int flagC, int flagD, Level levelData) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.range = range;
        this.damage = damage;
        age = 0;
        this.lifetime = lifetime;
        this.power = power;
        this.splashCount = splashCount;
        this.count = count;
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.flagD = flagD;
        this.stopped = stopped;
        dead = false;
        owner = null;
        this.animation = animation;
        level = screen;
        levelData.activeProjectile = this;
        screen.sprites.addElement(this);
        levelData.projectiles.addElement(this);
    }

    public void setOwner(Tank tank) {
        owner = tank;
    }

    public final void paint(int offsetX, int offsetY, Graphics graphics, Image tileSet) {
        // The sprite fills a 20 by 20 box whose bottom center is (x, y). The clip shows one frame
        // of a horizontal strip, which is shifted left by frame*20 under anchor 20 (TOP|LEFT).
        int left = this.x - 10;
        int top = this.y - 20;
        graphics.setClip(left + offsetX, top + offsetY, 20, 20);
        graphics.drawImage(tileSet, (left + offsetX) - animation.currentFrame() * 20, top + offsetY, 20);
    }

    public final int getX() {
        return x;
    }

    public final void setX(int value) {
        x = value;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int value) {
        y = value;
    }

    public final int getDx() {
        return dx;
    }

    public final void setDx(int value) {
        dx = value;
        stopped = false;
    }

    public final int getDy() {
        return dy;
    }

    public final void setDy(int value) {
        dy = value;
        stopped = false;
    }

    public final void tick(long delta) {
        // The check runs before age grows, so a fuse fires on the first tick at or after lifetime;
        // with lifetime 2 and ticks of 1, it fires on the third tick.
        if (lifetime > 0 && age >= lifetime) {
            explode();
        }
        age = (int) (age + delta);
    }

    public final void remove() {
        dead = true;
        level.sprites.removeElement(this);
    }

    public final void move(long delta) {
        // A stopped projectile does not move, animate or fall.
        if (!stopped) {
            x = (int) (x + dx * delta);
            y = (int) (y + dy * delta);
            if (animation != null) {
                animation.advance(delta);
            }
            dy = (int) (dy + 2 * delta);
        }
    }

    public final Curve findHit(int sourceX, int sourceY, int targetX, int targetY, int[] intersectionPoint) {
        for (int i = level.level.sprites.length - 1; i >= 0; i--) {
            ProfileCurve curve = level.level.sprites[i];
            if (curve.intersectSegment(sourceX, sourceY, targetX, targetY, intersectionPoint)) {
                // A crossing exactly at the segment start is ignored, so a segment starting on a
                // terrain surface does not report that surface.
                if (sourceX != intersectionPoint[0] || sourceY != intersectionPoint[1]) {
                    return curve;
                }
            }
        }

        // Tanks are tested after terrain, cells[0] included. A tank counts as hit when its point
        // 10 above its base lies within 15 of the segment, and that point becomes the
        // intersection.
        for (int i = level.level.cells.length - 1; i >= 0; i--) {
            Tank cell = level.level.cells[i];
            if (GameCanvas.distanceToSegment(sourceX, sourceY, targetX, targetY, cell.getX(), cell.getY() - 10) < 15) {
                intersectionPoint[0] = cell.getX();
                intersectionPoint[1] = cell.getY() - 10;
                return cell;
            }
        }

        return null;
    }

    public final void onHit(Curve curve, int x, int y) {
        if (lifetime < 0 && curve != this) {
            explode();
        }
    }

    public final void bounce(Curve curve, int newX, int newY) {
        // Velocity is reversed and cut to a quarter with truncation, and a leftover dy of -1 is
        // zeroed so the body can settle; once both speeds are 0 it stops. The owner is told the
        // position after every bounce, whether or not it exploded.
        if (lifetime == 0 || (lifetime < 0 && !(curve instanceof ProfileCurve))) {
            explode();
        } else if (!stopped) {
            x = newX;
            y = newY;
            dx /= (-4);
            dy /= (-4);
            if (dy == -1) {
                dy = 0;
            }
            if (dx == 0 && dy == 0) {
                stopped = true;
            }
        }

        if (owner != null) {
            owner.checkMiss(x, y, range);
        }
    }

    public boolean isStopped() {
        return stopped && lifetime < 0;
    }

    public void explode() {
        level.level.effects.addElement(new AnimatedSprite(x, y, flagA));
        level.canvas.startPlayback();
        // remove() runs before the blast is applied, so dead is already set when repelSprites and
        // takeDamage act; it leaves x and y unchanged.
        remove();

        level.repelSprites(x, y, range, power, damage, splashCount);

        // Damage uses Manhattan distance: full power within range, then power falls by damage for
        // each unit beyond. With range 20, power 50 and damage 2, a tank 30 away takes 50 - 10*2 =
        // 30, and a tank 45 or more away takes nothing.
        for (int i = 0; i < level.level.cells.length; i++) {
            int dx = Math.abs(x - level.level.cells[i].getX());
            int dy = Math.abs(y - level.level.cells[i].getY());
            int j = dx + dy;
            int impactDamage;
            if (j <= range) {
                impactDamage = power;
            } else {
                impactDamage = power - (j - range) * damage;
            }

            if (impactDamage > 0) {
                level.level.cells[i].takeDamage(impactDamage, flagB, flagC, flagD);
            }
        }

        // A count above 1 spreads count fragments. For count 4, the x offsets are 0, 2, 5 and 7
        // and the horizontal speeds -2, -1, 0 and 1, each with dy -5 and half the power. Fragments
        // have count 1 and lifetime 2, so they do not split again and explode on their third tick;
        // all of them share one FrameSequence.
        if (count > 1) {
            final int projectileCount = count;
            FrameSequence sequence = new FrameSequence();
            sequence.setFrames(15, new long[]{2L});
            for (int i = 0; i < projectileCount; i++) {
                int offsetX = (10 * i) / projectileCount;
                int dx = (4 * i) / projectileCount;
                new Projectile(x + offsetX - 5 + (dx - 2), y - 5, dx - 2, -5, 20, 1, 2, power >> 1, 5, sequence, 1, level, false, flagA, flagB, flagC, flagD, level.level);
            }
        }
    }
}
