package online.brivetor.stb

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import online.brivetor.stb.ui.screenTexts
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
 * texts on screen. End of input ends the run.
 *
 * Robolectric has no media decoders: as the device's part, this start registers stand-in H.264 and
 * AAC decoders through Robolectric's codec shadows, so ExoPlayer can prepare a stream and list its
 * tracks. They decode nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StbLauncher {
    private val step = Duration.ofMillis(50)

    @Test
    fun run() {
        registerStandInDecoders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("files dir: ${activity.filesDir}, web config: http://localhost:8080")
        val looper = shadowOf(Looper.getMainLooper())
        // Real time: every step sleeps and then runs what fell due, so timers and the clock tick.
        fun pass(seconds: Double) {
            val end = System.nanoTime() + (seconds * 1e9).toLong()
            do {
                Thread.sleep(step.toMillis())
                looper.idleFor(step)
            } while (System.nanoTime() < end)
        }
        fun key(name: String, holdSeconds: Double) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
            if (code == KeyEvent.KEYCODE_UNKNOWN) return println("unknown key: $name")
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            pass(holdSeconds)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        fun printScreen() = println("--- screen ---\n" + screenTexts(activity).joinToString("\n") + "\n--------------")

        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }.apply { isDaemon = true }.start()
        pass(1.0)
        printScreen()
        while (true) {
            val line = lines.poll(step.toMillis(), TimeUnit.MILLISECONDS)
            if (line == null) { looper.idleFor(step); continue }
            if (line === END) break
            val words = line.trim().split(Regex("\\s+"))
            when {
                words[0].isEmpty() -> {}
                words[0] == "wait" -> pass(words.getOrNull(1)?.toDoubleOrNull() ?: 1.0)
                words[0] == "hold" && words.size > 1 -> key(words[1].uppercase(), words.getOrNull(2)?.toDoubleOrNull() ?: 3.0)
                else -> key(words[0].uppercase(), 0.1)
            }
            pass(0.5)
            printScreen()
        }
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
