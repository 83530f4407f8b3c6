package com.pelrofen.cards_game.durak.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.pelrofen.cards_game.R

/**
 * Shared composable lambdas for the Durak table screen: the transfer and defend
 * button labels and the title of the transfer choice dialog.
 */
object DurakTableLabels {
    /**
     * The RowScope receiver fits a button content slot. Because the label is resolved at
     * composition, one shared instance still shows the current language.
     */
    val transferActionLabel: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_transfer_card))
    }

    val defendActionLabel: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_defend_card))
    }

    /**
     * This has no receiver, unlike the button labels, so it fits a plain title slot.
     */
    val transferChoiceTitle: @Composable() (() -> Unit) = {
        Text(
            stringResource(R.string.dialog_transfer_choice_title),
            fontWeight = FontWeight.Bold
        )
    }
}
