/*
 * Keeps an ordered list of listeners and hands each dispatched event to all of them in turn, on
 * the calling thread.
 */
package rs.lib.mp.event

/** Calls its listeners in the order they were added; a listener may remove itself while it is called. */
class Signal<T> {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        // Duplicates are kept, so a listener added twice hears each event twice; remove drops only
        // its first entry.
        listeners.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun dispatch(e: T) {
        // Walking a copy means a listener removed during this dispatch still gets the current
        // event, and one added now first hears the next.
        for (listener in ArrayList(listeners)) {
            listener.onEvent(e)
        }
    }
}
