/*
 * Helpers shared by the station list tests. serve starts a throwaway HTTP server that records each
 * query and repoints the process-wide ServerConfig, so the latest call wins. waitFor pumps
 * Robolectric's main looper, which runs posted work such as a task's finish only when idled. open,
 * rows and pick start the screen, read its rows and click one.
 */
package yo.host.ui.location.properties

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import app.core.server.api.client.config.ServerConfig
import yo.app.R
import yo.widget.WidgetIcons

/** Points ServerConfig at a local server that answers each query with [reply] (HTTP 500 for null); gives the queries. */
fun serve(reply: (String) -> String?): List<String> {
    // The server's threads add to it while the test thread reads it.
    val queries = CopyOnWriteArrayList<String>()
    // Port 0 lets the system pick a free port, which is read back below.
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/") {
        // The query is recorded, still percent-encoded, before reply runs.
        val body = reply(it.requestURI.rawQuery.also(queries::add))?.toByteArray()
        // A length of -1 sends no body with the 500; a 200 declares the body's exact length.
        it.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
        body?.let(it.responseBody::write)
        it.close()
    }
    // A pool of threads keeps a handler blocked on a latch from stalling other requests.
    server.executor = Executors.newCachedThreadPool()
    server.start()
    ServerConfig.instance().serverUrl = "http://localhost:" + server.address.port
    return queries
}

/** Runs the main looper until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
    // At most 1000 rounds with 10 ms pauses, so about ten seconds before the test fails.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Checked after the looper runs, so waitFor { true } runs it exactly once.
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Starts the screen as its caller does. */
fun open(locationId: String, lat: Double?, lon: Double?, isNight: Boolean = false) =
    Intent(RuntimeEnvironment.getApplication(), StationListActivity::class.java).let { intent ->
        intent.putExtra("extraLocationId", locationId).putExtra("extraIsNight", isNight)
        // A coordinate is added only when given, so a missing one is a missing extra.
        lat?.let { intent.putExtra("extraLatitudeId", it) }
        lon?.let { intent.putExtra("extraLongitudeId", it) }
        // setup takes the activity through create, start and resume; callers use get() for the
        // activity or keep the controller to destroy it.
        Robolectric.buildActivity(StationListActivity::class.java, intent).setup()
    }

/** The rows shown, "title|summary|temperature|icon number" ("-" when hidden); null while one awaits its weather. */
fun rows(activity: StationListActivity): List<String>? {
    val list = activity.findViewById<ListView>(R.id.station_list)
    // Only the child views the list has laid out count as rows.
    val rows = (0 until list.childCount).map { list.getChildAt(it) }
    // A visible progress view means that row's weather has not arrived.
    if (rows.any { it.findViewById<View>(R.id.progress).isShown }) return null
    return rows.mapIndexed { i, row ->
        val icon = row.findViewById<ImageView>(R.id.weather_icon)
        val texts = listOf(R.id.title, R.id.summary, R.id.temperature).map { row.findViewById<TextView>(it) }
        (texts.map { if (it.isShown) it.text else "-" } + if (icon.isShown) shadowOf(icon.drawable).createdFromResId - WidgetIcons.baseIconId(null) else "-")
            .joinToString("|") + if (list.isItemChecked(i)) " checked" else ""
    }
}

/** Clicks row [n]; gives the result code and the provider, station and JSON extras. */
fun pick(activity: StationListActivity, n: Int): String {
    val list = activity.findViewById<ListView>(R.id.station_list)
    // Passes id 0 for the row.
    list.performItemClick(list.getChildAt(n), n, 0)
    val result = shadowOf(activity).resultIntent
    // The three extras come from the result intent, null where unset.
    return "${shadowOf(activity).resultCode} " + listOf("extraProviderId", "extraStationId", "extraStationJson").map { result.getStringExtra(it) }
}
