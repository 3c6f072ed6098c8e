/*
 * Renders the grid cell at a given index as a DashboardTile.
 */
package com.pelralio.tv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class GridItemTile(private val items: List<Any>) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be DashboardTileData, because any other type fails this cast at runtime.
        DashboardTile(items[index] as DashboardTileData)
    }
}
