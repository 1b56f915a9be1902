/*
 * Exposes a settings flow as a flow of playerEngineType strings.
 */
package online.brivetor.stb.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import online.brivetor.stb.core.StbSettings

/** Maps settings to the selected player engine type. */
private class StbViewModelPlayerEngineFlow(private val upstream: Flow<StbSettings>) : Flow<String> {
    /**
     * Each collect subscribes to upstream anew.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every settings emission yields one string, repeated values included.
        upstream.collect { settings ->
            collector.emit(settings.playerEngineType)
        }
    }
}
