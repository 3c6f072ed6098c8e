package com.pelralio.tv.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One chip of the player's category row: a card tinted with the primary color when selected,
 * holding the category label.
 */
@Composable
internal fun CategoryChip(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // A selected chip gets the primary color at 30% alpha. Unselected chips use a fixed dark color
    // that does not follow the theme.
    Card(
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                             else Color(0xFF262938)
        )
    ) {
        // CategoryLabel returns the content, which is invoked here with the card's column scope as
        // receiver.
        CategoryLabel(isSelected, text)(this)
    }
}
