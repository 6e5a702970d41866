/*
 * Fetches a URL with a plain HTTP GET as a Task. doRun runs on the task's worker thread and
 * returns the parsed JSON tree, which Task stores as its result and json casts back for listeners
 * on the main thread.
 */
package rs.lib.mp.json

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

import rs.lib.mp.task.Task

/** GETs [url] and parses its body into [json]; a status other than 200, an I/O error or bad JSON is its error. */
open class JsonDownloadTask(private val url: String) : Task(url) {
    /**
     * Null before the first finish and after a failed run, since Task stores a null value when
     * doRun throws.
     */
    val json: JsonElement?
        get() = result as JsonElement?

    override fun doRun(): Any {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request; a non-200 status becomes an IOException,
            // which Task turns into its TaskError.
            if (connection.responseCode != 200) throw IOException("HTTP " + connection.responseCode)
            return Json.parseToJsonElement(connection.inputStream.bufferedReader().readText())
        } finally {
            // Runs whether parsing succeeded or threw, so the connection never outlives doRun.
            connection.disconnect()
        }
    }
}
