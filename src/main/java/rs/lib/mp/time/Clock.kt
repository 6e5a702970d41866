/*
 * Gives the current wall-clock time as ms since the Unix epoch.
 */
package rs.lib.mp.time

object Clock {
    /** The time in ms. */
    fun now() = System.currentTimeMillis()
}
