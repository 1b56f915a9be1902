// Stand-in for the native libmpv Android binding, which no registry serves, so that the app's mpv
// engine can run on the JVM/Robolectric. It plays nothing: properties and options read back as
// set, observed properties report their changes, and loadfile/stop report the file events.
package `is`.xyz.mpv

import android.content.Context
import android.view.Surface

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

    private val values = HashMap<String, Any>()
    private val observed = HashSet<String>()
    private val observers = mutableListOf<EventObserver>()
    private val logObservers = mutableListOf<LogObserver>()
    private var surface: Surface? = null

    fun create(context: Context) {}
    fun init() {}
    fun destroy() {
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
                set("idle-active", false)
                event(6)
                event(21)
            }
            "stop" -> {
                if (values.remove("path") != null) event(7)
                set("idle-active", true)
            }
        }
    }

    private fun set(name: String, value: Any) {
        if (values.put(name, value) == value || name !in observed) return
        for (o in observers.toList()) when (value) {
            is Boolean -> o.eventProperty(name, value)
            is Long -> o.eventProperty(name, value)
            is Double -> o.eventProperty(name, value)
            else -> o.eventProperty(name, value.toString())
        }
    }

    private fun event(id: Int) {
        for (o in observers.toList()) o.event(id, MPVNode())
    }
}
