/*
 * Keeps reusable composable lambdas that show localized reset texts: two button labels with a
 * RowScope receiver, so they fit button content slots, and a title and a body for a confirmation
 * dialog.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrofen.cards_game.R

@Suppress("unused")
internal object ProgressScreenLabels {
    val resetButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_reset))
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    val resetDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.progress_reset))
    }

    val resetDialogText: @Composable () -> Unit = {
        Text(stringResource(R.string.progress_reset_confirm))
    }
}
