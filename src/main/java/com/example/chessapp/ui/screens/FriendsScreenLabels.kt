/*
 * Holds the text for the button that opens a chat. It is white title text, made as a composable
 * lambda for a button's row content.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

// Shared content lambda for the "open chat" button label on the friends screen
object FriendsScreenLabels {
    /**
     * One shared instance, reused on every call. The RowScope receiver lets it fill row-based
     * content slots, such as a button's.
     */
    internal val openChatLabel: @Composable RowScope.() -> Unit = @Composable {
        // The string is looked up each time the label composes, so it follows the current locale.
        Text(
            text = stringResource(id = R.string.friends_open_chat),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
