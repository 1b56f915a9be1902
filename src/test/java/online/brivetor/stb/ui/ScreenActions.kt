package online.brivetor.stb.ui

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import online.brivetor.stb.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor

/**
 * MainActivity as the app starts it. Robolectric keeps statics between the tests of a run, so this
 * first drops the view-model factory holding an earlier test's Application (and files dir), and
 * the work an earlier test left queued in Compose's main dispatcher (its posts are gone, so it
 * would never post again).
 */
fun startMainActivity(): ActivityController<MainActivity> {
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]
    (ReflectionHelpers.getField<Any>(ui, "toRunTrampolined") as MutableCollection<*>).clear()
    ReflectionHelpers.getField<MutableList<*>>(ui, "toRunOnFrame").clear()
    ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Lets [seconds] of real time pass, so background work lands and the main looper and Compose catch up. */
fun pass(seconds: Double = 0.5) {
    repeat((seconds * 20).toInt().coerceAtLeast(1)) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** One remote key press (down and up), as the device sends it to the activity. */
fun press(activity: Activity, keyCode: Int) {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    pass()
}

/**
 * Every node of the Compose semantics tree on screen (ui-test is not served here). Robolectric
 * draws no frames, so the tree is measured and laid out first; lazy lists fill only then.
 */
fun screenNodes(activity: Activity): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(node: SemanticsNode) { out.add(node); node.children.forEach(::walk) }
    fun find(view: View) {
        if (view is ViewRootForTest) {
            view.measureAndLayoutForTest()
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
        } else if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(activity.window.decorView)
    return out
}

/** The texts now on screen, in tree order. */
fun screenTexts(activity: Activity): List<String> = screenNodes(activity).flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
}

/** Clicks the element whose child shows [text], as a touch would. */
fun clickText(activity: Activity, text: String) {
    screenNodes(activity).first { node ->
        SemanticsActions.OnClick in node.config &&
            node.children.any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }.config[SemanticsActions.OnClick].action!!()
    pass()
}

/** Puts [text] into the text field on screen, as typing would. */
fun typeText(activity: Activity, text: String) {
    screenNodes(activity).first { SemanticsActions.SetText in it.config }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    pass()
}
