/*
 * Integer codes for a pool's run state, with helpers that turn a nullable Boolean flag into a
 * code; a null flag maps to NOT_COLLECTED, and neither helper returns SUSPENDED.
 */
package valvadex.agent.counter.task.pools;

public class PoolState {

    public static final int NOT_COLLECTED = -1;
    public static final int STOPPED = 0;
    public static final int ACTIVE = 1;
    public static final int SUSPENDED = 2;

    public static int ofClosed(Boolean closed) {
        int state = NOT_COLLECTED;
        if (closed != null) {
            // Inverted relative to ofEnabled: closed true means STOPPED.
            state = closed ? STOPPED : ACTIVE;
        }
        return state;
    }

    public static int ofEnabled(Boolean enabled) {
        int state = NOT_COLLECTED;
        if (enabled != null) {
            state = enabled ? ACTIVE : STOPPED;
        }
        return state;
    }

}
