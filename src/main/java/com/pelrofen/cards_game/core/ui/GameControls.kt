/*
 * Compose controls for the game table that draw straight on the felt, all coloured from
 * tablePalette. The action button and action row read LocalCompactTable and shrink their height
 * and padding when it is true, while the text button, overflow menu and menu item keep one size.
 * TableOverflowMenu owns the open or closed state and passes its content a lambda that closes the
 * menu. TableMenuItem is the row meant to be built inside that content.
 */
package com.pelrofen.cards_game.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Controls for the game screen, drawn directly on the felt:
 *
 *   - [TableActionButton]: a primary felt-surface action, optionally accented.
 *   - [TableTextButton]: a deprioritised outlined text control.
 *   - [TableActionRow]: horizontal layout for action buttons.
 *   - [TableOverflowMenu]: 3-dot menu with consistent styling.
 */
@Composable
fun TableActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
) {
    val palette = tablePalette
    val compact = LocalCompactTable.current
    val shape = RoundedCornerShape(14.dp)
    // Only the enabled container depends on primary, which picks accent over cardPaper. The
    // disabled colours come from feltDark and onFeltMuted at lowered alpha, so a disabled primary
    // button looks the same as a disabled plain one.
    val colors = ButtonDefaults.buttonColors(
        containerColor = if (primary) palette.accent else palette.cardPaper,
        contentColor = palette.feltDark,
        disabledContainerColor = palette.feltDark.copy(alpha = 0.4f),
        disabledContentColor = palette.onFeltMuted.copy(alpha = 0.6f),
    )
    // Padding and height change together. Compact gives 8dp top and bottom inside 40dp, and normal
    // gives 12dp inside 48dp. Either way 24dp of height is left for the 15sp label.
    val contentPadding = if (compact) PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        else PaddingValues(horizontal = 22.dp, vertical = 12.dp)
    Button(
        onClick = onClick,
        modifier = modifier.height(if (compact) 40.dp else 48.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Has no enabled parameter and ignores LocalCompactTable, so it is always clickable and always the
 * same size.
 */
@Composable
fun TableTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    val shape = RoundedCornerShape(10.dp)
    // Only the content colour is overridden. The border and container keep Material's outlined
    // defaults.
    val colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.onFelt)
    val contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
    ) {
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun TableActionRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
    content: @Composable RowScope.() -> Unit,
) {
    // In compact mode the row drops all its own padding, so spacing is left to the caller's
    // modifier and the arrangement, which centres by default.
    val compact = LocalCompactTable.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = if (compact) 0.dp else 16.dp,
                vertical = if (compact) 0.dp else 4.dp,
            ),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * 3-dot overflow menu. The callback builds the dropdown items and receives a
 * function that closes the menu.
 */
@Composable
fun TableOverflowMenu(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    val palette = tablePalette
    // Held with remember, so the open state lasts through recompositions and starts closed each
    // time this enters the composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        IconButton(onClick = { expanded = true }) {
            Icon(
                Icons.Default.MoreVert,
                contentDescription = stringResource(R.string.action_menu),
                tint = palette.onFelt,
            )
        }
        // Tapping outside the menu or pressing back clears expanded through onDismissRequest.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing an item does not close the menu by itself. Each item's onClick has to call
            // the dismiss lambda passed here, or the menu stays open after the click.
            content { expanded = false }
        }
    }
}

/**
 * A row inside [TableOverflowMenu], with a required leading icon.
 */
@Composable
fun TableMenuItem(
    text: String,
    imageVector: ImageVector,
    onClick: () -> Unit,
) {
    val palette = tablePalette
    // The leading icon has a null content description because the text beside it already labels
    // the row, and it is tinted with the accent colour.
    DropdownMenuItem(
        text = { Text(text, fontSize = 15.sp) },
        onClick = onClick,
        leadingIcon = { Icon(imageVector, null, tint = palette.accent) },
    )
}
