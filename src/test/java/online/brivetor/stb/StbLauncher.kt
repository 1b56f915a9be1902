package online.brivetor.stb

import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import online.brivetor.stb.ui.pass
import online.brivetor.stb.ui.screenTexts
import online.brivetor.stb.ui.typeText
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The app's start: MainActivity inside Robolectric, which stands in for the Android TV device.
 * Not a test (the normal test run leaves it out); README's start command runs it.
 *
 * Reads remote keys from standard input, one a line, by Android key name without KEYCODE_
 * (DPAD_UP, DPAD_CENTER, BACK, CHANNEL_UP, 5, PROG_RED, ...), each sent as a down/up pair;
 * `hold KEY N` holds a key N seconds, `wait N` lets N seconds pass. After each line it prints the
 * texts on screen. End of input ends the run. `type TEXT` puts TEXT into the text field on screen, as
 * the on-screen keyboard would; `tap X Y` and `swipe X1 Y1 X2 Y2` touch the screen, in dp.
 *
 * As a device does, it keeps the app's files from one start to the next (in start-files/ of the
 * working directory), and gives each SurfaceView on screen a surface through its holder's callbacks.
 *
 * Robolectric has no media decoders: as the device's part, this start registers stand-in H.264 and
 * AAC decoders through Robolectric's codec shadows, so ExoPlayer can prepare a stream and list its
 * tracks. They decode nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StbLauncher {
    @Test
    fun run() {
        registerStandInDecoders()
        val kept = File("start-files").absoluteFile.apply { mkdirs() }
        File(RuntimeEnvironment.getApplication().dataDir, "files").run {
            deleteRecursively()
            Files.createSymbolicLink(toPath(), kept.toPath())
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        println("files dir: $kept, web config: http://localhost:8080")
        val density = activity.resources.displayMetrics.density
        val surfaces = HashMap<SurfaceView, StandInSurface>()
        // The device's part for SurfaceViews: a surface for each one on screen (and each callback
        // added later), destroyed when the view leaves.
        fun syncSurfaces() {
            val onScreen = ArrayList<SurfaceView>()
            fun find(view: View) {
                if (view is SurfaceView && view.isAttachedToWindow) onScreen.add(view)
                if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
            }
            find(activity.window.decorView)
            surfaces.keys.filter { it !in onScreen }.forEach { view ->
                val holder = surfaces.remove(view)!!
                holder.told.forEach { it.surfaceDestroyed(holder) }
                holder.getSurface().release()
            }
            for (view in onScreen) {
                val holder = surfaces.getOrPut(view) {
                    StandInSurface(Rect(0, 0, view.width.coerceAtLeast(1), view.height.coerceAtLeast(1)))
                }
                shadowOf(view).fakeSurfaceHolder.callbacks.filter { holder.told.add(it) }.forEach {
                    it.surfaceCreated(holder)
                    it.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.frame.width(), holder.frame.height())
                }
            }
        }
        // Real time: each step sleeps and then runs what fell due, so timers and the clock tick.
        fun passReal(seconds: Double) {
            val end = System.nanoTime() + (seconds * 1e9).toLong()
            do { pass(0.05); syncSurfaces() } while (System.nanoTime() < end)
        }
        fun key(name: String, holdSeconds: Double) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
            if (code == KeyEvent.KEYCODE_UNKNOWN) return println("unknown key: $name")
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            passReal(holdSeconds)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // A finger down at the first point (dp), moved in steps to the last one, and lifted there.
        fun touch(dp: List<Float>) {
            val (x1, y1) = dp
            val (x2, y2) = dp.takeLast(2)
            val steps = if (dp.size > 2) 10 else 1
            val down = SystemClock.uptimeMillis()
            fun send(action: Int, i: Int) = activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16L, action,
                (x1 + (x2 - x1) * i / steps) * density, (y1 + (y2 - y1) * i / steps) * density, 0))
            send(MotionEvent.ACTION_DOWN, 0)
            for (i in 1 until steps) send(MotionEvent.ACTION_MOVE, i)
            send(MotionEvent.ACTION_UP, steps)
        }
        fun printScreen() = println("--- screen ---\n" + screenTexts(activity).joinToString("\n") + "\n--------------")

        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }.apply { isDaemon = true }.start()
        passReal(1.0)
        printScreen()
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) { pass(0.05); syncSurfaces(); continue }
            if (line === END) break
            val words = line.trim().split(Regex("\\s+"))
            val numbers = words.drop(1).mapNotNull(String::toFloatOrNull)
            when {
                words[0].isEmpty() -> {}
                words[0] == "wait" -> passReal(words.getOrNull(1)?.toDoubleOrNull() ?: 1.0)
                words[0] == "hold" && words.size > 1 -> key(words[1].uppercase(), words.getOrNull(2)?.toDoubleOrNull() ?: 3.0)
                words[0] == "type" -> runCatching { typeText(activity, line.trim().removePrefix("type").trim()) }
                    .onFailure { println("no text field on screen") }
                words[0] == "tap" && numbers.size == 2 || words[0] == "swipe" && numbers.size == 4 -> touch(numbers)
                else -> key(words[0].uppercase(), 0.1)
            }
            passReal(0.5)
            printScreen()
        }
        // The user leaves the app: it saves what it keeps and stops its server and player.
        controller.pause().stop().destroy()
    }

    private fun registerStandInDecoders() {
        fun add(name: String, mime: String) {
            val video = mime.startsWith("video/")
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .apply { if (video) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                .apply { if (video) setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 })) }
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { _, _ -> })
        }
        add("stand-in.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC)
        add("stand-in.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC)
    }

    /** The holder handed to the callbacks: a surface of the given frame size, as the system makes one. */
    private class StandInSurface(val frame: Rect) : SurfaceHolder {
        private val surface = Surface(SurfaceTexture(0))
        val told = HashSet<SurfaceHolder.Callback>()
        override fun getSurface() = surface
        override fun getSurfaceFrame() = frame
        override fun isCreating() = false
        override fun addCallback(callback: SurfaceHolder.Callback) {}
        override fun removeCallback(callback: SurfaceHolder.Callback) {}
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) {}
    }

    companion object {
        private val END = String()

        /** Runs the start with this JVM's standard input. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StbLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
