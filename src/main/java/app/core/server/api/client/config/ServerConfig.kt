/*
 * Builds the weather server's endpoint URLs from one changeable base address kept in a single
 * shared instance. Every weather query also carries a fixed client id and a map of extra query
 * parameters.
 */
package app.core.server.api.client.config

/** Where the weather server is and what every request tells it. */
class ServerConfig {
    /** The server's address; by default the stand-in in stubs/. */
    var serverUrl = "http://localhost:8765"
    private val params = RequestParams()

    fun stationListUrl() = "$serverUrl/stations"

    fun weatherUrl() = "$serverUrl/weather"

    fun clientId() = "android"

    /** Extra query parameters for every request; a null value is sent as the bare name. */
    fun requestParams() = params

    /**
     * Being a LinkedHashMap, it sends the extra parameters in the order they were first put, and
     * putting an existing name again replaces its value in place.
     */
    class RequestParams : LinkedHashMap<String, String?>() {
        fun keys(): Set<String> = keys
    }

    companion object {
        private val config = ServerConfig()

        fun instance() = config
    }
}
