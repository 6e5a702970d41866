/*
 * Turns a text key into the text shown to the user.
 */
package rs.lib.mp.locale

/** The program ships English only, so a key is its own text. */
object Localization {
    fun get(key: String) = key
}
