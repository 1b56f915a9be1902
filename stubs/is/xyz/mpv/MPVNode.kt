// Stand-in for the native libmpv Android binding, which no registry serves, so that the app's mpv
// engine can run on the JVM/Robolectric. It plays nothing.
package `is`.xyz.mpv

/** Event payload handed to MPV.EventObserver; the stand-in carries no data in it. */
class MPVNode
