/*
 * Writes to Android's log: errors and warnings go under the fixed tag "app", and debug lines go
 * under the caller's tag after String.format fills in the arguments.
 */
package common.log

import android.util.Log

object Logger {
    private const val TAG = "app"

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, String.format(format, *args))
    }
}
