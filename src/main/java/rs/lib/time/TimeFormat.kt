/*
 * Turns an age in seconds into a short label whose unit grows with the age.
 */
package rs.lib.time

object TimeFormat {
    /** A short English age, such as "45 sec", "1 min", "2 h" or "3 d". */
    fun formatElapsed(seconds: Long) = when {
        seconds < 60 -> "$seconds sec"
        // Division truncates, so 150 seconds gives "2 min" and 3599 gives "59 min".
        seconds < 3600 -> "${seconds / 60} min"
        seconds < 86400 -> "${seconds / 3600} h"
        else -> "${seconds / 86400} d"
    }
}
