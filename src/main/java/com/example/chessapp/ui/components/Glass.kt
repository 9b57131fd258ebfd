/*
 * Shared building blocks for the glass look. There is a full-screen scaffold with a back row above
 * a scrolling column, plus a card and an outlined button. The card and button both draw the
 * theme's translucent fill, border and corner radius. A Base64 image decoder rounds it out.
 * Because the card and button take panelFill, panelBorder and uiCornerRadius from the theme,
 * changing those values restyles both together.
 */
package com.example.chessapp.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius

/** A full screen on a dark background: a back control and [title], then [content] scrolling below. */
@Composable
fun GlassScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The background is set on the outer column, so the back row and the scrolling area share it.
    Column(Modifier.fillMaxSize().background(Color(0xFF12202E))) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // onBack is all the back control does. The caller decides what going back means.
            TextButton(onClick = onBack) { Text("←", color = Color.White, style = MaterialTheme.typography.titleLarge) }
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        // verticalScroll comes before padding, so the 16 dp scrolls with the content instead of
        // staying fixed at the edges. spacedBy puts 8 dp between children, and none before the
        // first.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Order matters here. glass clips and fills in the shape, border then draws on top in the same
    // shape, and padding comes last so the 12 dp sits inside the border.
    Box(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(12.dp)) { content() }
}

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The container uses the same fill as the glass modifier, and the border matches GlassCard, so
    // buttons and cards look alike on the dark scaffold.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(uiCornerRadius),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = panelFill, contentColor = Color.White),
        border = BorderStroke(1.dp, panelBorder),
        content = content
    )
}

/** The image that [base64] encodes, or null when it is no decodable image. */
fun decodeChatImage(base64: String): Bitmap? = try {
    // Malformed Base64, such as the single character "A", throws IllegalArgumentException, which
    // is caught below.
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    // Bytes that decode but are no image make decodeByteArray return null, and that null is
    // returned.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: IllegalArgumentException) {
    null
}
