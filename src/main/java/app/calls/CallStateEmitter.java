/* Told each telecom state of the held call, with the time it connected (0 when not known). */
package app.calls;

public interface CallStateEmitter {
    void emitState(int state, long connectTimeMillis);
}
