/*
 * Reads typed values out of a kotlinx JsonObject with safe casts, so callers check for null
 * instead of catching exceptions, and turns an object back into text.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Each getter gives null where the key is missing or holds another kind of value. */
object JsonUtil {
    fun getArray(obj: JsonObject, key: String) = obj[key] as? JsonArray

    fun getObject(obj: JsonObject, key: String) = obj[key] as? JsonObject

    /** A string, or a number's text. */
    fun getString(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Compact text with no spaces, as in {"id":"EDDB","name":"Brandenburg","type":"metar"}.
     */
    fun toJsonString(obj: JsonObject) = obj.toString()
}
