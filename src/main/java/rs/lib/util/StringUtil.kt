/*
 * Compares two nullable strings by content; two nulls are equal.
 */
package rs.lib.util

object StringUtil {
    fun equal(a: String?, b: String?) = a == b
}
