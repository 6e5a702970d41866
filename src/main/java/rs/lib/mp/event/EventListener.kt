/*
 * Receiver of a Signal's events, called once per dispatch for each time it was added.
 */
package rs.lib.mp.event

interface EventListener<T> {
    fun onEvent(e: T?)
}
