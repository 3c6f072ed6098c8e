/*
 * Callback that calls the view model's toggleFavorite for the channel captured at construction.
 */
package com.pelralio.tv.ui.channels

import com.pelralio.tv.data.Channel

class ChannelsToggleFavorite(private val viewModel: ChannelsViewModel, private val channel: Channel) : () -> Unit {
    override fun invoke() { viewModel.toggleFavorite(channel) }
}
