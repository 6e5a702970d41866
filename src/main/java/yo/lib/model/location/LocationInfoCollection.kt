/*
 * Stores locations by id in one process-wide map that callers fill with set and read with get.
 */
package yo.lib.model.location

/** The app's locations by id. */
class LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()

    /**
     * getValue throws NoSuchElementException for an id never set, instead of giving null.
     */
    operator fun get(id: String) = infos.getValue(id)

    operator fun set(id: String, info: LocationInfo) {
        infos[id] = info
    }

    companion object {
        private val collection = LocationInfoCollection()

        fun geti() = collection
    }
}
