/*
 * Renders one grid cell of the radio list. It looks the item up by index, derives its playing and
 * buffering flags from the shared playback state, and passes them to RadioListItem with a
 * remembered click action.
 */
package com.pelralio.tv.ui.radio

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelralio.tv.data.RadioItem

internal class RadiosGridItem(
    private val items: List<RadioItem>,
    private val playingRadioId: Int?,
    private val isPlaying: Boolean,
    private val isBuffering: Boolean,
    private val onRadioClick: (RadioItem) -> Unit,
) {
    @Composable
    fun Content(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        val isCurrentItem = playingRadioId == item.id
        // isPlaying and isBuffering describe the whole player, so they are masked to the current
        // item; for example, with id 3 playing, every other cell shows false.
        val isActuallyPlaying = isCurrentItem && isPlaying
        val isActuallyBuffering = isCurrentItem && isBuffering
        val onClick =
            remember(onRadioClick, item) {
                RadioClickAction(onRadioClick, item)
            }

        RadioListItem(
            radio = item,
            isPlaying = isActuallyPlaying,
            isCurrentItem = isCurrentItem,
            isBuffering = isActuallyBuffering,
            onClick = onClick,
        )
    }
}
