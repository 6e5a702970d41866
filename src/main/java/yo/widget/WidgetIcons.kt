/*
 * Gives the drawable id to which a weather icon number is added.
 */
package yo.widget

import yo.app.R

object WidgetIcons {
    /** The drawable of icon number 0 in the set [iconSet]; there is one set, named by null. */
    fun baseIconId(iconSet: String?) = R.drawable.weather_icon_00
}
