/*
 * Carries a finished task to its listeners, lets any of them claim the task's error so Task does
 * not log it, and hands back a failed task for retry.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

/** Sent when a task finishes. */
class TaskEvent(private val task: Task) : Event() {
    /** A listener handled the task's error, so the task does not log it. */
    var isDefaultPrevented = false
        private set

    fun task() = task

    fun preventDefault() {
        isDefaultPrevented = true
    }

    /** The failed task, to run again; null when it did not fail. */
    fun retryHandle(): Task? = if (task.error != null) task else null
}
