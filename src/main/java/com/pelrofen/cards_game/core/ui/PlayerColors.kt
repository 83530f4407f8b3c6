/*
 * Maps player ids to one of four fixed accent colors and draws small markers in a given color: a
 * filled dot, and a pill that pairs a smaller dot with a label on a translucent dark felt
 * background. playerAccent depends only on the id, so the same id always gets the same color.
 */
package com.pelrofen.cards_game.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.ui.theme.tablePalette

/** Deterministic accent color per player id. */
private val Accents = listOf(
    Color(0xFFE8B32C),
    Color(0xFF64B5F6),
    Color(0xFF81C784),
    Color(0xFFBA68C8),
)

/**
 * Kotlin's % keeps the dividend's sign, so adding the size and taking % again keeps the index in
 * 0..3 for negative ids too: -1 % 4 is -1, plus 4 is 3, and 3 % 4 picks the fourth color.
 */
fun playerAccent(playerId: Int): Color =
    Accents[((playerId % Accents.size) + Accents.size) % Accents.size]

@Composable
fun PlayerDot(color: Color, modifier: Modifier = Modifier, size: Dp = 7.dp) {
    // Clip comes before background, so the fill is confined to the circle.
    Box(modifier = modifier.size(size).clip(CircleShape).background(color))
}

@Composable
fun PlayerPill(text: String, color: Color, modifier: Modifier = Modifier) {
    val palette = tablePalette
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(palette.feltDark.copy(alpha = 0.60f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Overrides PlayerDot's 7.dp default with 6.dp.
        PlayerDot(color = color, size = 6.dp)
        Text(
            text = text,
            color = palette.onFelt,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
