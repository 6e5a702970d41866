/*
 * Tests Signal and Task under Robolectric against the local server from serve, with waitFor
 * running the main looper where tasks finish. Each task downloads the server's base URL with the
 * query "task", and one listener collects every finish event in events.
 */
package rs.lib.mp.task

import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import app.core.server.api.client.config.ServerConfig

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonDownloadTask
import yo.host.ui.location.properties.serve
import yo.host.ui.location.properties.waitFor

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private val events = ArrayList<Event?>()
    private val listener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            events.add(e)
        }
    }

    /**
     * The listener is added before start, since cancel dispatches at once.
     */
    private fun start() = JsonDownloadTask(ServerConfig.instance().serverUrl + "?task").also {
        it.onFinishSignal.add(listener)
        it.start()
    }

    @Test
    fun aListenerMayRemoveItselfDuringTheDispatch() {
        val signal = Signal<Event>()
        signal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) = signal.remove(this)
        })
        signal.add(listener)
        signal.dispatch(Event())
        signal.dispatch(Event())
        // Two events mean the self-removal neither threw nor made the dispatch skip the next
        // listener.
        assertEquals(2, events.size)
    }

    @Test
    fun aFailedDownloadIsLoggedAndItsRetryReportsToTheSameListener() {
        var failed = false
        // The first reply is broken JSON, so parsing fails; every later reply is "1", a JSON
        // number.
        serve { if (failed) "1" else "{bad".also { failed = true } }
        val task = start()
        waitFor { events.size == 1 }
        val details = task.error!!.details()
        assertTrue(details, details.startsWith(ServerConfig.instance().serverUrl + "?task\n"))
        // No listener called preventDefault, so Task logged the details under its tag.
        assertTrue(ShadowLog.getLogsForTag("app").any { it.msg == details })
        (events[0] as TaskEvent).retryHandle()!!.retry(true, true)
        waitFor { events.size == 2 }
        // The retry reran the same task object, which now holds the number.
        assertTrue(task.isSuccess)
        assertEquals(JsonPrimitive(1), task.json)
    }

    @Test
    fun cancelFinishesAtOnceAndDropsTheLateResult() {
        val held = CountDownLatch(1)
        val sent = CountDownLatch(1)
        // The server holds the reply until released, so cancel lands while the download is in
        // flight.
        serve { held.await(); "1".also { sent.countDown() } }
        val task = start()
        task.cancel()
        // Cancel dispatched its event before the looper ran at all.
        assertEquals(1, events.size)
        assertTrue(task.isCancelled)
        assertFalse(task.isSuccess)
        held.countDown()
        sent.await()
        // The pause lets the worker post its late result; the single looper run that follows
        // executes that post, which is dropped.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(1, events.size)
        // The dropped post never set the result, so json stays null.
        assertNull(task.json)
    }
}
