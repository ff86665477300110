/**
 * Contract for a body that moves through the level and collides with terrain, tanks and shots.
 * Behaviour of each method rests with the implementing class.
 */
public interface Curve {

    int getX();

    void setX(int x);

    int getY();

    void setY(int y);

    int getDx();

    void setDx(int dx);

    int getDy();

    void setDy(int dy);

    void move(long deltaTime);

    Curve findHit(int x0, int y0, int x1, int y1, int[] hitPoint);

    void remove();

    void onHit(Curve curve, int hitX, int hitY);

    void bounce(Curve curve, int newX, int newY);

    boolean isStopped();
}
