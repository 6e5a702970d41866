/*
 * Plain unit tests of the coordinate format, the elapsed-time labels and MomentWeather's reading,
 * including its temperature rounding and icon fallback.
 */
package yo.lib.model

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

import rs.lib.time.TimeFormat
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.model.MomentWeather

class ModelTest {
    @Test
    fun coordinatesKeepTheDotUnderADecimalComma() {
        val locale = Locale.getDefault()
        // The German locale writes a decimal comma, which the coordinate format must not follow.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("-33.8688", LocationManager.formatEarthCoordinate(-33.86882))
        } finally {
            // The default locale is restored even if the assert fails, so later tests keep it.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun elapsedTimeChangesUnitAtEachBoundary() {
        // Each pair sits just below and exactly at a unit boundary.
        assertEquals(listOf("59 sec", "1 min", "59 min", "1 h", "23 h", "1 d"),
            listOf(59L, 60L, 3599L, 3600L, 86399L, 86400L).map { TimeFormat.formatElapsed(it) })
    }

    @Test
    fun readJsonStartsFromEmpty() {
        val weather = MomentWeather()
        weather.readJson(Json.parseToJsonElement("""{"updateTime": "2026-12-16T01:50:00Z", "temperature": -3.5, "clouds": "clear"}""").jsonObject)
        // -3.5 rounds to -3 because Math.round rounds halves up.
        assertEquals(listOf(1797385800000L, "-3°C"), listOf(weather.updateTime.value, WeatherUtil.formatTemperature(weather, true)))
        // An empty object resets every field: time 0, no temperature and the UNSUPPORTED icon.
        weather.readJson(Json.parseToJsonElement("{}").jsonObject)
        assertEquals(listOf(0L, null, WeatherIcon.UNSUPPORTED),
            listOf(weather.updateTime.value, WeatherUtil.formatTemperature(weather, true), WeatherIconPicker().pickForDayTime(weather, false)))
    }

}
