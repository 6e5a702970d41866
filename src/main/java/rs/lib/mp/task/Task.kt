/*
 * Runs work on a new thread and reports its end on the main looper through onFinishSignal. start
 * numbers the run, and the worker calls doRun and posts its value or caught exception back; the
 * post applies only if its number still equals run. cancel also advances run, so any earlier post
 * is ignored. finish records error and isSuccess, dispatches a TaskEvent, then logs the error
 * unless a listener called preventDefault. Listeners stay across retries, so the same ones hear
 * every finish.
 */
package rs.lib.mp.task

import android.os.Handler
import android.os.Looper

import common.log.Logger

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** Work done off the main thread that finishes on it with a [TaskEvent]; [description] says what was asked. */
abstract class Task(private val description: String) {
    /**
     * Each finish dispatches one TaskEvent here; cancel does so at once, on the caller's thread.
     */
    val onFinishSignal = Signal<Event>()
    /** The user asked for this work. */
    var isManual = false
    var isCancelled = false
        private set
    var isSuccess = false
        private set
    var error: TaskError? = null
        private set
    /**
     * Set from doRun's value when a run finishes; subclasses such as JsonDownloadTask read it.
     */
    protected var result: Any? = null
        private set
    // Only the last run, if not cancelled, may finish the task.
    private var run = 0

    /** Does the work, on a worker thread, and returns its result. */
    protected abstract fun doRun(): Any?

    fun start() {
        // For example, start makes run 1, cancel makes it 2, and the first run's late post, still
        // carrying 1, is dropped.
        val id = ++run
        Thread {
            var value: Any? = null
            var failure: TaskError? = null
            try {
                value = doRun()
            } catch (e: Exception) {
                // The description goes into the error, so its details say what was asked.
                failure = TaskError(description, e)
            }
            // Results come back through the main looper, so result, error and the listener calls
            // happen on the main thread rather than the worker.
            Handler(Looper.getMainLooper()).post {
                if (id == run) {
                    result = value
                    finish(failure)
                }
            }
        }.start()
    }

    /** Finishes the task at once as cancelled; a result that arrives later is dropped. */
    fun cancel() {
        // Advancing run first stops a download still in flight from finishing the task a second
        // time.
        run++
        isCancelled = true
        finish(null)
    }

    /** Runs the same task again for the same listeners, at once whatever [now] says. */
    fun retry(manual: Boolean, now: Boolean) {
        isManual = manual
        start()
    }

    private fun finish(e: TaskError?) {
        error = e
        // Cancel passes no error, so without the isCancelled check a cancelled task would count as
        // a success.
        isSuccess = e == null && !isCancelled
        val event = TaskEvent(this)
        onFinishSignal.dispatch(event)
        // Checked after the dispatch, so a preventDefault call from any listener stops the log
        // line.
        if (e != null && !event.isDefaultPrevented) Logger.error(e.details())
    }
}

/** Why a task failed: what was [asked] and the [cause]. */
class TaskError(private val asked: String, private val cause: Exception) {
    /**
     * For example the URL asked for, a newline, then the exception's class and message, such as
     * "java.io.IOException: HTTP 500".
     */
    fun details() = "$asked\n$cause"
}
