/*
 * Sends each RequestEvent to every registered listener in the order they were added. Because the
 * list is copy-on-write, listeners can be added or removed during dispatch without disturbing a
 * loop that is already running.
 */
package app.retry;

import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher {
    private final CopyOnWriteArrayList<RequestEventListener> listeners = new CopyOnWriteArrayList<RequestEventListener>();

    public void addListener(RequestEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RequestEventListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(RequestEvent e) {
        for (RequestEventListener listener : listeners) {
            // A listener that throws stops delivery to the listeners registered after it.
            listener.eventOccurred(e);
        }
    }

    public boolean hasListeners() {
        return listeners.size() > 0;
    }
}
