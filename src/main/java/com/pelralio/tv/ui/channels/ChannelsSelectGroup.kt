/*
 * Callback that asks the view model to select one fixed group.
 */
package com.pelralio.tv.ui.channels

class ChannelsSelectGroup(private val viewModel: ChannelsViewModel, private val group: String) : () -> Unit {
    override fun invoke() { viewModel.selectGroup(group) }
}
