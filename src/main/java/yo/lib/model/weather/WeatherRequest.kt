/*
 * Holds the fields of one weather query; the URL builder in WeatherDownloadTask leaves out
 * provider, station and clientItem while they are null.
 */
package yo.lib.model.weather

/** What to ask the weather server for [locationId]; provider and station stay null until set. */
class WeatherRequest(val locationId: String, val requestId: String) {
    private var provider: String? = null
    private var station: String? = null
    /**
     * Read-only views, so provider and station change only through their setters.
     */
    val providerId get() = provider
    val stationId get() = station
    var clientItem: String? = null
    var manual = false

    fun setProviderId(id: String?) {
        provider = id
    }

    fun setStationId(id: String?) {
        station = id
    }
}
