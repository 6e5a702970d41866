/*
 * Shows a list of weather stations near one location and returns the station the user picks. On
 * create it reads the location and coordinates from the intent and adds a fixed "Default" row. If
 * both coordinates are known, it downloads a station list whose listener fills the adapter and
 * marks the currently selected station. Each row's first bind in the adapter starts its own
 * current-weather download. The weather listener writes temperature, icon and data age back into
 * the row. A tap sends the chosen ids back as the activity result, and doDestroy detaches and
 * cancels every pending task.
 */
package yo.host.ui.location.properties

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import common.log.Logger

import app.core.server.api.client.config.ServerConfig
import app.core.ui.BaseActivity

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.time.TimeFormat
import rs.lib.util.StringUtil

import yo.app.R
import yo.host.Host
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.model.MomentWeather
import yo.widget.WidgetIcons

class StationListActivity : BaseActivity<Fragment> {
    /**
     * In-flight weather downloads keyed by providerId + "_" + stationId; for the Default row
     * loadWeather builds the key from two nulls, giving "null_null".
     */
    private val weatherTasks = HashMap<String, WeatherDownloadTask>()
    private lateinit var adapter: StationAdapter
    private lateinit var listView: ListView
    private lateinit var errorView: View
    private lateinit var retryButton: Button
    private lateinit var progressContainer: LinearLayout
    private lateinit var locationId: String
    private lateinit var locationInfo: LocationInfo
    private var loadTask: JsonDownloadTask? = null
    /**
     * NaN marks an unknown coordinate; if either stays NaN the station list is never requested.
     */
    private var latitude = Double.NaN
    private var longitude = Double.NaN
    private var isNight: Boolean = false
    /**
     * One parse buffer shared by every weather result: applyWeather reads into it and copies
     * formatted strings out, so items never hold a reference to it.
     */
    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()

    private val stationListListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val event = e as TaskEvent
            // Requires that loadStations stored the task before it could finish.
            val task = loadTask ?: throw IllegalStateException("Required value was null.")
            progressContainer.visibility = View.GONE
            val error = task.error
            if (error != null) {
                // handle error
                Logger.error("""
    onLoadFinish(), error...
    ${error.details()}
    """.trimIndent())
                // On error the listener stays attached and returns early, so the retried download
                // finishes back in this same listener.
                event.preventDefault()
                errorView.visibility = View.VISIBLE
                retryButton.setOnClickListener {
                    progressContainer.visibility = View.VISIBLE
                    errorView.visibility = View.GONE
                    val retryHandle = event.retryHandle() ?: throw IllegalStateException("Required value was null.")
                    retryHandle.retry(true, true)
                }
                return
            }
            // The listener is detached only on the success or cancel path, after which loadTask is
            // cleared.
            val currentTask = loadTask
            if (currentTask != null) {
                currentTask.onFinishSignal.remove(this)
                loadTask = null
            }
            if (task.isCancelled) return
            val data = task.json ?: throw IllegalStateException("Required value was null.")
            val json = data.jsonObject
            // Adapter position of the station already chosen for this location, or -1. Because
            // adapter.count is read before add and Default sits at 0, the first server station
            // that matches gets index 1.
            var index = -1
            val current = locationInfo.stationInfo?.id
            val seenIds = HashSet<String?>()
            val stations = JsonUtil.getArray(json, "station")
            if (stations != null) {
                val size = stations.size
                for (i in 0 until size) {
                    val stationObject = stations[i] as JsonObject
                    val id = JsonUtil.getString(stationObject, "id")
                    // Rows are deduplicated by raw id before the "pws:" prefix is added, so a pws
                    // and an airport sharing an id keep only the first one.
                    if (seenIds.contains(id)) continue
                    seenIds.add(id)
                    var name = JsonUtil.getString(stationObject, "name")
                    val stationId: String?
                    if (StringUtil.equal(JsonUtil.getString(stationObject, "type"), "pws")) {
                        stationId = "pws:" + id
                    } else {
                        name = Localization.get("Airport") + " " + name
                        stationId = id
                    }
                    if (current != null && StringUtil.equal(current, stationId)) {
                        index = adapter.count
                    }
                    val item = StationItem(stationId, name)
                    // The summary shows the raw id, without the prefix.
                    item.summary = id
                    item.stationJson = stationObject
                    adapter.add(item)
                }
            }
            showStationList()
            // The check is posted to run in a later UI-thread message, after the rows just added.
            listView.post {
                if (index != -1) {
                    listView.setItemChecked(index, true)
                }
            }
        }
    }
    private val weatherListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val event = e as TaskEvent
            val task = event.task() as WeatherDownloadTask
            val request = task.request
            // Must match the key loadWeather stored. Finishes for keys no longer in the map, such
            // as after doDestroy cleared it, are ignored.
            val key = request.providerId + "_" + request.stationId
            if (!weatherTasks.containsKey(key)) return
            weatherTasks.remove(key)
            // A failed download still calls applyWeather with null, so the row's spinner stops and
            // it shows the unsupported icon with no temperature.
            if (!task.isSuccess) {
                applyWeather(request.providerId, request.stationId, null)
                return
            }
            val data = task.json ?: throw IllegalStateException("Required value was null.")
            val json = data.jsonObject
            val weatherJson = JsonUtil.getObject(json, "weather")
            applyWeather(request.providerId, request.stationId, weatherJson)
        }
    }
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        val data = adapter.getItem(position) ?: throw IllegalStateException("Required value was null.")
        returnResult(data)
    }

    constructor() : super(Host.geti().uiController)

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.station_list)
        // The intent must carry "extraLocationId", otherwise creation throws; isNight and the
        // coordinates are optional.
        isNight = intent.getBooleanExtra("extraIsNight", false)
        latitude = intent.getDoubleExtra("extraLatitudeId", Double.NaN)
        longitude = intent.getDoubleExtra("extraLongitudeId", Double.NaN)
        val extra = intent.getStringExtra("extraLocationId")
        locationId = extra ?: throw IllegalStateException("Required value was null.")
        locationInfo = LocationInfoCollection.geti()[locationId]
        title = locationInfo.name + " / " + Localization.get("Weather station")
        val actionBar = this.actionBar ?: throw IllegalStateException("Required value was null.")
        actionBar.setDisplayHomeAsUpEnabled(true)
        // The Default row always occupies position 0 with an empty stationId; applyWeather and
        // returnResult both rely on that.
        val adapter = StationAdapter(this, R.layout.station_item_layout, ArrayList())
        val listView = findViewById<ListView>(R.id.station_list)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        this.listView = listView
        progressContainer = findViewById(R.id.progress_container)
        val errorView = findViewById<View>(R.id.errorView)
        errorView.visibility = View.GONE
        val label = errorView.findViewById<TextView>(R.id.label)
        label.text = Localization.get("Error")
        this.errorView = errorView
        retryButton = findViewById(R.id.retryButton)
        retryButton.text = Localization.get("Retry")
        val item = StationItem("", Localization.get("Default"))
        item.summary = Localization.get("We recommend")
        adapter.add(item)
        // Without both coordinates only the Default row is shown and no network request is made.
        if (!(latitude.isNaN() || longitude.isNaN())) {
            loadStations()
        }
        this.adapter = adapter
    }

    /**
     * Listeners are removed before cancel so no callback reaches views after teardown.
     */
    override fun doDestroy() {
        for (task in weatherTasks.values) {
            task.onFinishSignal.remove(weatherListener)
            task.cancel()
        }
        weatherTasks.clear()
        loadTask?.onFinishSignal?.remove(stationListListener)
        loadTask?.cancel()
    }

    // Returns no view on API levels below 11
    @SuppressLint("NewApi", "ObsoleteSdkInt")
    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs)
        }
        else {
            return null
        }
    }

    private fun hideListView() {
        listView.visibility = View.GONE
    }

    private fun loadStations() {
        // Any earlier list download is cancelled before the new task replaces the loadTask field.
        loadTask?.cancel()
        val url = ServerConfig.instance().stationListUrl()
        val builder = StringBuilder(url)
        // Produces for example
        // "<url>?request=station_list&lat=..&lon=..&output=json&format=2&cid=<clientId>", then
        // each extra server parameter as "&name=value", or "&name" alone when its value is null.
        builder.append("?request=station_list")
        builder.append("&lat=" + LocationManager.formatEarthCoordinate(latitude))
        builder.append("&lon=" + LocationManager.formatEarthCoordinate(longitude))
        builder.append("&output=json&format=2")
        builder.append("&cid=")
        builder.append(ServerConfig.instance().clientId())
        val map = ServerConfig.instance().requestParams()
        for (name in map.keys()) {
            val value = map.get(name)
            if (value != null) {
                builder.append("&")
                builder.append(name)
                builder.append("=")
                builder.append(value)
            } else {
                builder.append("&")
                builder.append(name)
            }
        }
        // The list stays hidden behind the progress view until stationListListener shows it.
        hideListView()
        progressContainer.visibility = View.VISIBLE
        val loadTask = JsonDownloadTask(builder.toString())
        loadTask.isManual = true
        loadTask.onFinishSignal.add(stationListListener)
        loadTask.start()
        this.loadTask = loadTask
    }

    /**
     * Load weather for the given station item.
     */
    private fun loadWeather(item: StationItem) {
        Logger.debug("StationListActivity", "loadWeather: item=%s", item.title)
        // An empty stationId marks the Default row: provider and station stay unset, so the
        // request relies on WeatherRequest's defaults for the location. Every other row asks
        // provider "metar" for its stationId, including "pws:" ids.
        var target: String? = null
        var providerId: String? = null
        if (!StringUtil.equal(item.stationId, "")) {
            target = item.stationId
            providerId = "metar"
        }
        val key = providerId + "_" + target
        // Skips a station whose download is already running.
        if (weatherTasks.containsKey(key)) return
        val request = WeatherRequest(locationId, "current")
        if (!TextUtils.isEmpty(providerId)) {
            request.setProviderId(providerId)
        }
        request.clientItem = "stationsList"
        request.manual = true
        if (!TextUtils.isEmpty(target)) {
            request.setStationId(target)
        }
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(weatherListener)
        weatherTasks[key] = task
        // Marks the row so getView does not start a second load when the row is bound again.
        item.requested = true
        task.start()
    }

    /**
     * When station weather got asynchronously.
     */
    private fun applyWeather(providerId: String?, stationId: String?, data: JsonObject?) {
        Logger.debug("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, data != null)
        // Starts from the Default row and, only when a providerId is present, searches rows from 1
        // for an equal stationId. If none matches, the result lands on row 0.
        var matchItem = adapter.getItem(0) ?: throw IllegalStateException("Required value was null.")
        if (!TextUtils.isEmpty(providerId)) {
            val count = adapter.count
            for (i in 1 until count) {
                val item = adapter.getItem(i) ?: throw IllegalStateException("Required value was null.")
                if (item.stationId == stationId) {
                    matchItem = item
                    break
                }
            }
        }
        matchItem.finished = true
        // The icon is a base resource id plus an offset; UNSUPPORTED is the offset left in place
        // when data is null.
        val baseIconResource = WidgetIcons.baseIconId(null)
        matchItem.temperature = null
        matchItem.iconResource = WeatherIcon.UNSUPPORTED + baseIconResource
        if (data != null) {
            momentWeather.readJson(data)
            matchItem.temperature = WeatherUtil.formatTemperature(momentWeather, false)
            matchItem.iconResource = baseIconResource + iconPicker.pickForDayTime(momentWeather, isNight)
            val updateTime = momentWeather.updateTime.value
            // An updateTime of 0 counts as missing and leaves suffix unset. Otherwise the age goes
            // to formatElapsed in seconds, for example now minus updateTime = 90000 ms gives 90.
            if (updateTime == 0L) {
                Logger.warn("StationsListActivity, updateTime is null")
            } else {
                val now = Clock.now()
                matchItem.suffix = TimeFormat.formatElapsed((now - updateTime) / 1000)
            }
        }
        // Redraws rows so getView picks up finished, temperature and icon.
        adapter.notifyDataSetChanged()
    }

    private fun showStationList() {
        listView.visibility = View.VISIBLE
    }

    private fun returnResult(item: StationItem) {
        val intent = Intent()
        intent.setClass(this, StationListActivity::class.java)
        var stationId: String? = null
        var providerId: String? = null
        // Choosing Default returns null provider and station extras. Any other row returns "metar"
        // and its stationId.
        if (!StringUtil.equal(item.stationId, "")) {
            stationId = item.stationId
            providerId = "metar"
        }
        intent.putExtra("extraProviderId", providerId)
        intent.putExtra("extraStationId", stationId)
        val data = item.stationJson
        // Only rows built from the server list carry station JSON, so the Default row omits this
        // extra.
        if (data != null) intent.putExtra("extraStationJson", JsonUtil.toJsonString(data))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Binds StationItem rows and starts each row's weather load the first time it is drawn.
     */
    private inner class StationAdapter(context: Context, private val itemLayout: Int, objects: MutableList<StationItem>) : ArrayAdapter<StationItem>(context, itemLayout, objects) {
        private val inflater: LayoutInflater

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(index: Int, itemView: View?, parent: ViewGroup): View {
            var itemView = itemView
            // Reuses a recycled row view when one is passed in; every child's state is reset
            // below, so stale values do not leak between rows.
            if (itemView == null) {
                itemView = inflater.inflate(itemLayout, parent, false)
            }
            val stationItem = getItem(index) ?: throw IllegalStateException("Required value was null.")
            val tvTitle = itemView.findViewById<TextView>(R.id.title)
            tvTitle.text = stationItem.title
            val tvSummary = itemView.findViewById<TextView>(R.id.summary)
            val hasSummary = stationItem.summary != null
            tvSummary.visibility = if (hasSummary) View.VISIBLE else View.GONE
            // The suffix is appended in parentheses, for example summary "ABC" with suffix "x"
            // shows "ABC (x)".
            if (hasSummary) {
                var s = stationItem.summary
                if (stationItem.suffix != null) {
                    s += " (" + stationItem.suffix + ")"
                }
                tvSummary.text = s
            }
            val iconView = itemView.findViewById<ImageView>(R.id.weather_icon)
            val tempView = itemView.findViewById<TextView>(R.id.temperature)
            val progressView = itemView.findViewById<ProgressBar>(R.id.progress)
            val finished = stationItem.finished
            progressView.visibility = if (finished) View.GONE else View.VISIBLE
            // Weather is fetched lazily, only for rows actually bound. A failed row has finished
            // and requested set but no temperature, so it is not retried.
            val hasTemperature = !TextUtils.isEmpty(stationItem.temperature)
            tempView.visibility = if (hasTemperature) View.VISIBLE else View.GONE
            iconView.visibility = if (hasTemperature) View.VISIBLE else View.GONE
            if (hasTemperature) {
                tempView.text = stationItem.temperature
                iconView.setImageResource(stationItem.iconResource)
            } else if (!stationItem.requested) {
                loadWeather(stationItem)
            }
            itemView.tag = stationItem
            return itemView
        }
    }

    /**
     * Per-row state: requested is set once a weather load starts, and finished is set after the
     * attempt succeeds or fails. iconResource is shown only when temperature is non-empty.
     */
    private class StationItem(val stationId: String?, val title: String?) {
        var summary: String? = null
        var suffix: String? = null
        var iconResource: Int = 0
        var temperature: String? = null
        var stationJson: JsonObject? = null
        var finished: Boolean = false
        var requested: Boolean = false
    }
}
