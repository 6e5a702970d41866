/*
 * Opens StationListActivity through its intent extras against a local server that answers with
 * reply, then checks the rows, the queries it sent, its views and its result. setUp gives "berlin"
 * the station "pws:IBERLIN1" and adds key=abc and a bare debug to ServerConfig's shared parameter
 * map, which every query then carries. Each test's serve call points ServerConfig at its own
 * server.
 */
package yo.host.ui.location.properties

import android.app.ActionBar
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import app.core.server.api.client.config.ServerConfig
import yo.app.R
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.StationInfo

@RunWith(RobolectricTestRunner::class)
class StationListActivityTest {
    /**
     * Set 150 seconds before the run, so each age reads "2 min", since 150 / 60 truncates to 2.
     */
    private val updateTime = java.time.Instant.now().minusSeconds(150)

    /** Three stations, one a duplicate; the Default row's weather is clear, EDDB's snow, the PWS's download fails. */
    private fun reply(query: String) = when {
        "station_list" in query -> """{"station": [{"id": "EDDB", "name": "Brandenburg", "type": "metar"},
            {"id": "IBERLIN1", "name": "Mitte", "type": "pws"}, {"id": "EDDB", "name": "Again", "type": "metar"}]}"""
        "IBERLIN1" in query -> null
        "EDDB" in query -> """{"weather": {"temperature": -3.4, "clouds": "clear", "precipitation": "snow", "updateTime": "$updateTime"}}"""
        else -> """{"weather": {"temperature": 2.5, "clouds": "clear", "updateTime": "$updateTime"}}"""
    }

    @Before
    fun setUp() {
        // This station is why the IBERLIN1 row comes up checked.
        LocationInfoCollection.geti()["berlin"] = LocationInfo("Berlin", StationInfo("pws:IBERLIN1"))
        // The null value is why queries end in a bare "debug"; putting the same names again in
        // later tests only overwrites them.
        ServerConfig.instance().requestParams().putAll(mapOf("key" to "abc", "debug" to null))
    }

    // Also the up arrow.
    @Test
    fun opensWithStationsAndTheirWeather() {
        val held = CountDownLatch(1)
        // The reply waits on the latch, so the loading state can be checked first.
        val queries = serve { held.await(); reply(it) }
        // Night makes the Default row's clear sky show CLEAR_NIGHT.
        val activity = open("berlin", 52.52, 13.4, isNight = true).get()
        assertEquals("Berlin / Weather station", activity.title)
        // Only the up-arrow bit of the display options is compared.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.actionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_container).visibility)
        held.countDown()
        // rows gives null while any row still loads its weather, so this waits for three settled
        // rows.
        waitFor { rows(activity)?.size == 3 }
        // The reply's duplicate EDDB is left out, 2.5 rounds to "3°" and -3.4 to "-3°", EDDB's
        // snow wins over its clear sky, and the failed PWS row hides its temperature and icon.
        assertEquals(listOf("Default|We recommend (2 min)|3°|${WeatherIcon.CLEAR_NIGHT}", "Airport Brandenburg|EDDB (2 min)|-3°|${WeatherIcon.SNOW}",
            "Mitte|IBERLIN1|-|- checked"), rows(activity))
        // Coordinates carry four decimals, and the extra parameters follow the fixed ones.
        assertEquals("request=station_list&lat=52.5200&lon=13.4000&output=json&format=2&cid=android&key=abc&debug", queries.first { "station_list" in it })
        // Some weather query names provider metar together with the location's saved station.
        assertTrue(queries.any { "provider=metar&station=pws:IBERLIN1&" in it })
        // A failed weather download leaves the row behind the unsupported icon.
        val item = activity.findViewById<ListView>(R.id.station_list).getItemAtPosition(2)
        // The row's icon view is hidden, so reflection reads the icon the item keeps.
        val icon = item.javaClass.getDeclaredField("iconResource").apply { isAccessible = true }.get(item)
        assertEquals(R.drawable.weather_icon_00 + WeatherIcon.UNSUPPORTED, icon)
        // The up arrow finishes the screen with no result intent set.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).resultIntent)
    }

    // Also picking the Default row.
    @Test
    fun withoutCoordinatesOnlyTheDefaultRowShows() {
        val queries = serve(::reply)
        // Without a latitude only the Default row's weather is asked for, with no station list
        // query.
        val activity = open("berlin", null, 13.4).get()
        waitFor { rows(activity) != null }
        // isNight defaults to false, so the clear sky shows CLEAR_DAY.
        assertEquals(listOf("Default|We recommend (2 min)|3°|${WeatherIcon.CLEAR_DAY}"), rows(activity))
        assertEquals(listOf("request=current&location=berlin&client=stationsList&output=json&cid=android&key=abc&debug"), queries)
        // -1 is Activity.RESULT_OK; the Default row returns all three extras as null.
        assertEquals("-1 [null, null, null]", pick(activity, 0))
    }

    @Test
    fun retryAfterAnErrorFillsTheList() {
        var failed = false
        // Only the first station list query fails with HTTP 500; later ones get their normal
        // reply.
        serve { if ("station_list" in it && !failed) null.also { failed = true } else reply(it) }
        val activity = open("berlin", 52.52, 13.4).get()
        val errorView = activity.findViewById<View>(R.id.errorView)
        waitFor { errorView.isShown }
        assertEquals("Error", activity.findViewById<TextView>(R.id.label).text)
        val retry = activity.findViewById<Button>(R.id.retryButton)
        assertEquals("Retry", retry.text)
        retry.performClick()
        // Clicking retry brings the progress view back before the looper runs.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_container).visibility)
        waitFor { rows(activity)?.size == 3 }
        assertEquals(View.GONE, errorView.visibility)
    }

    @Test
    fun pickingAStationReturnsIt() {
        serve(::reply)
        val activity = open("berlin", 52.52, 13.4).get()
        waitFor { rows(activity)?.size == 3 }
        // Picking EDDB returns RESULT_OK with provider metar, station EDDB and the station's
        // compact JSON.
        assertEquals("""-1 [metar, EDDB, {"id":"EDDB","name":"Brandenburg","type":"metar"}]""", pick(activity, 1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aWeatherReplyAfterLeavingChangesNothing() {
        val held = CountDownLatch(1)
        val sent = CountDownLatch(1)
        // sent counts down once the reply is made but before its bytes are written, hence the
        // later pause.
        serve { held.await(); reply(it).also { sent.countDown() } }
        val controller = open("berlin", null, null)
        // The screen is destroyed while its weather download is still held.
        controller.destroy()
        held.countDown()
        sent.await()
        Thread.sleep(300)
        // Runs whatever the late download posted.
        waitFor { true }
        val list = controller.get().findViewById<ListView>(R.id.station_list)
        // Row 0's temperature stays hidden, so the late reply changed nothing.
        assertEquals(View.GONE, list.adapter.getView(0, null, list).findViewById<View>(R.id.temperature).visibility)
    }
}
