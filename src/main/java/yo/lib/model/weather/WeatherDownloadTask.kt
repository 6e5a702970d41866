/*
 * Turns a WeatherRequest into a query on the server's weather endpoint and downloads the reply
 * through JsonDownloadTask, keeping the request for whoever handles the finish.
 */
package yo.lib.model.weather

import app.core.server.api.client.config.ServerConfig

import rs.lib.mp.json.JsonDownloadTask

/** Downloads the weather that [request] asks for. */
class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(url(request)) {
    private companion object {
        /**
         * Lives in the companion because the URL must exist before the superclass constructor
         * runs, when no instance field is set yet.
         */
        fun url(request: WeatherRequest): String {
            val config = ServerConfig.instance()
            // filterValues runs before the extra parameters are added, so a null request field is
            // dropped while a null extra parameter survives and goes out bare. For example, with
            // no provider or station the query reads
            // request=current&location=berlin&client=stationsList&output=json&cid=android&key=abc&debug.
            val params = linkedMapOf("request" to request.requestId, "location" to request.locationId, "provider" to request.providerId,
                "station" to request.stationId, "client" to request.clientItem, "output" to "json", "cid" to config.clientId())
                .filterValues { it != null } + config.requestParams()
            // A request parameter with a null value is sent as the bare name.
            return config.weatherUrl() + "?" + params.entries.joinToString("&") { (name, value) ->
                if (value == null) name else "$name=$value"
            }
        }
    }
}
