/*
 * Base for the app's screens: it hands the platform's create and destroy callbacks to the subclass
 * hooks doCreate and doDestroy, keeps the shared UiController given at construction, and finishes
 * the screen when the up arrow is chosen.
 */
package app.core.ui

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.Fragment

/** A screen of the app; [T] is the kind of fragment it may show. */
abstract class BaseActivity<T : Fragment>(val uiController: UiController) : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hook runs only after the platform's own onCreate has returned, so a subclass can set
        // up its views in it.
        doCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // The subclass cleans up before the platform tears the activity down, the reverse of the
        // create order.
        doDestroy()
        super.onDestroy()
    }

    protected abstract fun doCreate(savedInstanceState: Bundle?)

    protected abstract fun doDestroy()

    // The up arrow closes the screen with no result.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other menu item is left to the platform's own handling.
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        finish()
        return true
    }
}
