/*
 * Suspends until the element is scrolled into view through its requester, but only while it is
 * focused; otherwise it returns at once.
 */
package online.brivetor.stb.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollIntoViewWhenFocusedBlock(
    focused: Boolean,
    requester: BringIntoViewRequester,
) {
    if (focused) {
        requester.bringIntoView()
    }
}
