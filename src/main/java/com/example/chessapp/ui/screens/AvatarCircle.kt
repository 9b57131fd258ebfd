/*
 * Draws a round avatar of the given size from an optional Base64 image through decodeChatImage. It
 * falls back to a filled circle when the string is null or does not decode.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeChatImage

/** The avatar that [base64] encodes, cropped to a circle; a plain circle when there is none. */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on base64, the image is decoded once per distinct string rather than on every
    // recomposition.
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    // Both branches use this modifier, so the image and the placeholder take the same circle. Crop
    // fills the circle and cuts the longer side of a non-square image.
    val circle = modifier.size(size).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = circle, contentScale = ContentScale.Crop)
    } else {
        Box(circle.background(Color(0xFF5B7C99)))
    }
}
