/**
 * Receives the code of each key as it is pressed and as it is released.
 */
public interface InputListener {

    void onKeyPressed(int keyCode);
    void onKeyReleased(int keyCode);
}
