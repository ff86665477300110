/**
 * Contract for chainable path pieces. Behaviour of each method rests with the implementing class.
 */
public interface Curve {

    int getFrame();

    void setFrame(int frame);

    int getPosition();

    void setPosition(int position);

    int getLayer();

    void setLayer(int layer);

    int getAngle();

    void setAngle(int angle);

    void tick(long deltaTime);

    Curve spawn(int param, int angle, int scale, int lane, int[] varargs);

    void reset();

    void attach(Curve child, int deltaX, int angle);

    void attachAt(Curve child, int deltaX, int repeat);

    boolean isDone();
}
