/*
 * Starts StationListActivity once from system properties, as its caller would, and waits for the
 * list or an error. It then prints the title, any error with its retry label, each row and, if
 * asked, what picking a row returns. Missing properties fall back to ServerConfig's address,
 * location "berlin", the id as name, no station, no coordinates and day.
 */
package yo.host.ui.location.properties

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import app.core.server.api.client.config.ServerConfig
import yo.app.R
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.StationInfo

/** The program's start: the host's and the calling screen's part, under Robolectric. README.md gives its -D properties. */
@RunWith(RobolectricTestRunner::class)
class StationListStart {
    @Test
    fun start() {
        val properties = System.getProperties()
        properties.getProperty("server")?.let { ServerConfig.instance().serverUrl = it }
        val id = properties.getProperty("location", "berlin")
        LocationInfoCollection.geti()[id] = LocationInfo(properties.getProperty("name", id), properties.getProperty("station")?.let { StationInfo(it) })
        val activity = open(id, properties.getProperty("lat")?.toDouble(), properties.getProperty("lon")?.toDouble(),
            properties.getProperty("night").toBoolean()).get()
        val errorView = activity.findViewById<TextView>(R.id.label)
        // Done once the error shows, or once the progress is gone and no row still loads.
        waitFor { errorView.isShown || !activity.findViewById<View>(R.id.progress_container).isShown && rows(activity) != null }
        println(activity.title)
        if (errorView.isShown) println("${errorView.text} [${activity.findViewById<TextView>(R.id.retryButton).text}]")
        rows(activity)?.forEachIndexed { i, row -> println("$i: $row") }
        properties.getProperty("pick")?.let { println("result " + pick(activity, it.toInt())) }
    }
}
