/* Stand-in for io.aether:fast-meta (the maker's library, not served here): what AFuture and
 * ARFuture share. A future ends once, with a value or an error; listeners run when it ends, or at
 * once when it already has. */
package io.aether.utils.futures;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFuture {
    private boolean done;
    private Object value;
    private Throwable error;
    private final List<Runnable> listeners = new ArrayList<>();

    /** Ends the future; a later call is ignored. */
    public void complete(Object value, Throwable error) {
        if (done) return;
        done = true;
        this.value = value;
        this.error = error;
        listeners.forEach(Runnable::run);
        listeners.clear();
    }

    public void error(Throwable error) {
        complete(null, error);
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    Object value() {
        if (!done) throw new IllegalStateException("The future is not done");
        if (error != null) throw new IllegalStateException("The future failed", error);
        return value;
    }

    public void onComplete(Runnable listener) {
        if (done) {
            listener.run();
        } else {
            listeners.add(listener);
        }
    }
}
