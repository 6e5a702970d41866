/*
 * Keeps one process-wide Host, made when the class loads, that gives screens their shared
 * UiController.
 */
package yo.host

import app.core.ui.UiController

/** The app's single host, holding what its screens share. */
class Host private constructor() {
    val uiController = UiController()

    companion object {
        private val host = Host()

        fun geti() = host
    }
}
