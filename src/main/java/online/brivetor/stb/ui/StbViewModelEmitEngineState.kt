package online.brivetor.stb.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Forwards the state of the engine selected by [type]. */
private suspend fun StbViewModel.emitEngineState(collector: FlowCollector<Any?>, type: String) {
    // Any type other than "mpv", including unknown values, selects the Exo engine.
    collector.emitAll(if (type == "mpv") mpvEngine.state else exoEngine.state)
}
