/*
 * Formats coordinates for query strings, so 52.52 becomes "52.5200" and -33.86882 becomes
 * "-33.8688".
 */
package yo.lib.model.location

import java.util.Locale

object LocationManager {
    /** Four decimals with a "." in every locale, for a URL. */
    fun formatEarthCoordinate(value: Double) = String.format(Locale.ROOT, "%.4f", value)
}
