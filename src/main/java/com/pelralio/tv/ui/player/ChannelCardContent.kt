package com.pelralio.tv.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Content of a channel card in the TV channel list: the channel row (logo, name, favorite
 * toggle), drawn as selected when it is the playing channel.
 */
@Composable
internal fun ColumnScope.ChannelCardContent(
    channel: Channel,
    isCurrentItem: Boolean,
    favoriteIds: Set<Int>,
    scope: CoroutineScope,
    repository: DataRepository
) {
    // The playing channel is drawn as the selected row. The favorites, scope and repository are
    // passed on unchanged.
    ChannelRowContent(
        channel = channel,
        isSelected = isCurrentItem,
        favoriteIds = favoriteIds,
        repository = repository,
        scope = scope
    )
}
