/*
 * Suspends while the repository stores newFavStatus for the channel's id; no other channel fields
 * are passed.
 */
package com.pelralio.tv.ui.player

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository

private suspend fun setFavorite(
    repository: DataRepository,
    channel: Channel,
    newFavStatus: Boolean
) {
    repository.updateFavorite(channel.id, newFavStatus)
}
