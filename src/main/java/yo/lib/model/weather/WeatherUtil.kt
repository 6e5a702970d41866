/*
 * Formats a moment's temperature for display.
 */
package yo.lib.model.weather

import yo.lib.model.weather.model.MomentWeather

object WeatherUtil {
    /** Rounded degrees Celsius, such as "-3°", or "-3°C" with [unit]; null when unknown. */
    fun formatTemperature(weather: MomentWeather, unit: Boolean): String? {
        // NaN is how MomentWeather marks a temperature it did not read.
        if (weather.temperature.isNaN()) return null
        // Math.round rounds halves up, so 2.5 gives "3°" and -3.5 gives "-3°".
        return Math.round(weather.temperature).toString() + "°" + if (unit) "C" else ""
    }
}
