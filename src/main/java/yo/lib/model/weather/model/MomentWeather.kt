/*
 * Parses one weather object from the server's JSON into mutable fields, which WeatherUtil and
 * WeatherIconPicker then read.
 */
package yo.lib.model.weather.model

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

/** The weather at one moment, as the server's "weather" object gives it. */
class MomentWeather {
    /** The observation's time in ms, 0 when none was read. */
    val updateTime = Time()
    var temperature = Double.NaN
    var clouds: String? = null
    var precipitation: String? = null

    /** Reads [obj], starting from empty. */
    fun readJson(obj: JsonObject) {
        // The time must be ISO-8601 text, as Instant.parse reads it; text it cannot parse throws
        // DateTimeParseException out of readJson.
        updateTime.value = JsonUtil.getString(obj, "updateTime")?.let { Instant.parse(it).toEpochMilli() } ?: 0L
        // Going through the text accepts both a JSON number and a numeric string; anything else,
        // or a missing key, becomes NaN.
        temperature = JsonUtil.getString(obj, "temperature")?.toDoubleOrNull() ?: Double.NaN
        clouds = JsonUtil.getString(obj, "clouds")
        precipitation = JsonUtil.getString(obj, "precipitation")
    }

    /**
     * A mutable holder, so updateTime keeps the same object while readJson changes its value.
     */
    class Time {
        var value = 0L
    }
}
