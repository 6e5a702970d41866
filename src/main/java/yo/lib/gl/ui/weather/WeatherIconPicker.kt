/*
 * Maps a moment's weather to a WeatherIcon number, with day and night variants only for clear and
 * partly cloudy skies.
 */
package yo.lib.gl.ui.weather

import yo.lib.model.weather.model.MomentWeather

/**
 * Precipitation hides the clouds: "snow" over clear clouds gives SNOW, and an unlisted
 * precipitation such as "hail" gives UNSUPPORTED even when the clouds are known.
 */
class WeatherIconPicker {
    /** Precipitation first, then the sky; UNSUPPORTED when neither is known. */
    fun pickForDayTime(weather: MomentWeather, isNight: Boolean) = when (weather.precipitation ?: weather.clouds) {
        "rain" -> WeatherIcon.RAIN
        "snow" -> WeatherIcon.SNOW
        "overcast" -> WeatherIcon.OVERCAST
        "clear" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR_DAY
        "partlyCloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY_DAY
        else -> WeatherIcon.UNSUPPORTED
    }
}
