// Stand-in for the native libmpv Android binding, which no registry serves, so that the app's mpv
// engine can run on the JVM/Robolectric. It plays nothing: properties and options read back as
// set, observed properties report their changes, loadfile/stop report the file events,
// time-pos moves on while a file is loaded and not paused, and seek moves it (never below 0).
package `is`.xyz.mpv

import android.content.Context
import android.view.Surface
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timerTask

class MPV {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: MPVNode)
        fun event(eventId: Int, data: MPVNode)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    private val values = ConcurrentHashMap<String, Any>()
    private val observed = ConcurrentHashMap.newKeySet<String>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = mutableListOf<LogObserver>()
    private var surface: Surface? = null
    // The playback clock, reporting from its own thread as libmpv's event thread does.
    private val clock = Timer("mpv-stand-in", true).apply {
        scheduleAtFixedRate(timerTask {
            if (values.containsKey("path") && values["pause"] != true) set("time-pos", (values["time-pos"] as? Double ?: 0.0) + 0.25)
        }, 250, 250)
    }

    /**
     * Both bodies are empty, so this stub accepts commands and properties at any time, while
     * libmpv requires its handle to be created and initialized before they are used.
     */
    fun create(context: Context) {}
    fun init() {}
    fun destroy() {
        clock.cancel()
        observers.clear()
        logObservers.clear()
    }

    fun attachSurface(surface: Surface) { this.surface = surface }
    fun detachSurface() { surface = null }

    fun addObserver(o: EventObserver) { observers.add(o) }
    fun removeObserver(o: EventObserver) { observers.remove(o) }
    fun addLogObserver(o: LogObserver) { logObservers.add(o) }
    fun removeLogObserver(o: LogObserver) { logObservers.remove(o) }

    fun observeProperty(property: String, format: Int) { observed.add(property) }

    fun setOptionString(name: String, value: String) = set(name, value)
    fun setPropertyString(name: String, value: String) = set(name, value)
    fun setPropertyInt(name: String, value: Int) = set(name, value.toLong())
    fun setPropertyBoolean(name: String, value: Boolean) = set(name, value)

    fun getPropertyString(name: String): String? = values[name]?.toString()
    fun getPropertyInt(name: String): Int? = (values[name] as? Long)?.toInt()
    fun getPropertyBoolean(name: String): Boolean? = values[name] as? Boolean

    fun command(vararg cmd: String) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                set("path", cmd[1])
                set("time-pos", 0.0)
                set("idle-active", false)
                event(6)
                event(21)
            }
            "seek" -> if (values.containsKey("path")) {
                val sec = cmd[1].toDouble()
                val from = if (cmd.getOrNull(2) == "absolute") 0.0 else values["time-pos"] as? Double ?: 0.0
                set("time-pos", (from + sec).coerceAtLeast(0.0))
            }
            "stop" -> {
                if (values.remove("path") != null) event(7)
                set("idle-active", true)
            }
        }
    }

    private fun set(name: String, value: Any) {
        if (values.put(name, value) == value || name !in observed) return
        for (o in observers) when (value) {
            is Boolean -> o.eventProperty(name, value)
            is Long -> o.eventProperty(name, value)
            is Double -> o.eventProperty(name, value)
            else -> o.eventProperty(name, value.toString())
        }
    }

    private fun event(id: Int) {
        for (o in observers) o.event(id, MPVNode())
    }
}
