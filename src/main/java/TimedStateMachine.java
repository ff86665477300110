/**
 * Runs a table-driven state machine: transitionTo(event) moves to transitions[current][event], and
 * the listener gets onKeyReleased for the state left and onKeyPressed for the state entered only
 * when the state changes. enter(state) jumps straight to a state, clears any timer and notifies
 * the listener. It must come before transitionTo, since the initial state -1 indexes no row.
 * startTimer schedules one event that update fires once the summed delta exceeds the duration; a
 * manual transitionTo first applies any pending timed event, then its own.
 */
public class TimedStateMachine {
    public int currentState = -1;
    private long timeLimit = 0L;
    private long elapsed = 0L;
    private int pendingState = -1;
    private final int[][] transitions;
    private final InputListener listener;

    public TimedStateMachine(int[][] transitions, InputListener listener) {
        this.transitions = transitions;
        this.listener = listener;
    }

    public final void enter(int state) {
        if (this.currentState >= 0 && listener != null) {
            this.listener.onKeyReleased(this.currentState);
        }

        this.timeLimit = 0L;
        this.elapsed = 0L;
        this.pendingState = -1;
        this.currentState = state;
        if (this.listener != null) {
            this.listener.onKeyPressed(state);
        }

    }

    public final void update(long deltaTime) {
        if (this.pendingState >= 0) {
            this.elapsed += deltaTime;
            if (this.elapsed > this.timeLimit) {
                int pending = this.pendingState;
                this.pendingState = -1;
                this.transitionTo(pending);
            }

        }
    }

    public final void startTimer(long duration, int targetState) {
        this.elapsed = 0L;
        this.timeLimit = duration;
        this.pendingState = targetState;
    }

    public final void transitionTo(int state) {
        if (this.pendingState >= 0) {
            int current = this.pendingState;
            this.pendingState = -1;
            this.transitionTo(current);
        }

        int previousState = this.currentState;
        this.currentState = this.transitions[previousState][state];
        if (previousState != this.currentState && this.listener != null) {
            this.listener.onKeyReleased(previousState);
            this.listener.onKeyPressed(this.currentState);
        }

    }
}
