/*
 * Numbers the weather icons so that an icon's drawable id is the base icon's id plus its number,
 * which the station list's icon check relies on.
 */
package yo.lib.gl.ui.weather

/** The weather icon numbers, in the order of the drawables weather_icon_00 onwards. */
object WeatherIcon {
    const val CLEAR_DAY = 0
    const val CLEAR_NIGHT = 1
    const val PARTLY_CLOUDY_DAY = 2
    const val PARTLY_CLOUDY_NIGHT = 3
    const val OVERCAST = 4
    const val RAIN = 5
    const val SNOW = 6
    const val UNSUPPORTED = 7
}
