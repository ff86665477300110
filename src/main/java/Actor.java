/*
 * Models a movable body read from a level stream, whose x is its horizontal center and y its
 * bottom edge. setDx or setDy sets velocity and wakes the body, and move then adds velocity and,
 * while the body is awake, gravity, keeping x inside the level. findHit tests movement against the
 * level's terrain curves, and bounce damps the velocity until the body comes to rest.
 */
import java.io.DataInputStream;

public final class Actor implements Curve {

    public final int frame;
    private final LevelScreen owner;
    private final int width;
    private final int height;
    private int x;
    private int y;
    private int dx;
    private int dy;
    private boolean stopped;

    /**
     * Reads one 5-byte record: a signed frame byte, then x and y as shorts. The body starts
     * stopped, so gravity does not act until a velocity is set.
     */
    public Actor(DataInputStream dataInputStream, LevelScreen screen, int width, int height)
            throws Exception {
        this.owner = screen;
        this.width = width;
        this.height = height;
        frame = dataInputStream.readByte();
        x = dataInputStream.readShort();
        y = dataInputStream.readShort();
        stopped = true;
    }

    public final int getX() {
        return x;
    }

    public final void setX(int _x) {
        x = _x;
    }

    public final int getY() {
        return y;
    }

    public void setY(int _y) {
        y = _y;
    }

    public final int getDx() {
        return dx;
    }

    public final void setDx(int _dx) {
        dx = _dx;
        stopped = false;
    }

    public final int getDy() {
        return dy;
    }

    public final void setDy(int _dy) {
        dy = _dy;
        stopped = false;
    }

    /**
     * Position moves before gravity is added, so each step uses the previous step's dy. The clamp
     * keeps x at least 7 from either side whatever the width; with levelWidth 240, x 236 becomes
     * 233.
     */
    public final void move(long elapsed) {
        x = (int) (x + dx * elapsed);
        y = (int) (y + dy * elapsed);

        if (!stopped) {
            dy = (int) (dy + 2 * elapsed);
        }

        if (x + (7) > owner.level.levelWidth) {
            x = owner.level.levelWidth - (7);
        } else if (x - (7) < 0) {
            x = (7);
        }

    }

    /**
     * Tests terrain curves from last to first and returns the first one crossed by the segment,
     * with hitPoint filled by intersectSegment; returns null if none is crossed.
     */
    public final Curve findHit(int x0, int y0, int x1, int y1, int[] hitPoint) {
        for (int i = owner.level.sprites.length - 1; i >= 0; i--) {
            ProfileCurve pc = owner.level.sprites[i];
            if (pc.intersectSegment(x0, y0, x1, y1, hitPoint)) {
                return pc;
            }
        }
        return null;
    }

    /**
     * Removes the actor from the screen's sprite list and rebuilds actors one slot shorter,
     * copying from the end so order is kept. This actor must appear in actors exactly once for
     * every slot to be filled without overrunning.
     */
    public final void remove() {
        owner.sprites.removeElement(this);
        Actor[] newActors = new Actor[owner.level.actors.length - 1];
        for (int i = owner.level.actors.length - 1, j = newActors.length - 1; i >= 0; i--) {
            if (owner.level.actors[i] != this) {
                newActors[j--] = owner.level.actors[i];
            }
        }
        owner.level.actors = newActors;
    }

    public final void onHit(Curve curve, int hitX, int hitY) {
    }

    public final void bounce(Curve curve, int newX, int newY) {
        x = newX;
        y = newY;
        // Integer division truncates toward zero, so speeds under 4 become 0. A dy of 4 gives -1,
        // which the next check also zeroes, while a dy of 8 gives -2.
        dx = -dx / (4);
        dy = -dy / (4);
        if (dy == -1) {
            dy = 0;
        }
        if (dx == 0 && dy == 0) {
            stopped = true;
        }
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final int getLeft() {
        return x - (width >> 1);
    }

    public final int getRight() {
        return x + (width >> 1);
    }

    public final int getTop() {
        return y - height;
    }

    public final int getBottom() {
        return y;
    }
}
