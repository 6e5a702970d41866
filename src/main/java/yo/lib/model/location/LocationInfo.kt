/*
 * Holds a named location and, through StationInfo, a station id such as "pws:IBERLIN1".
 */
package yo.lib.model.location

/** A location; [stationInfo] is its chosen weather station, if any. */
class LocationInfo(val name: String, var stationInfo: StationInfo? = null)

class StationInfo(val id: String)
