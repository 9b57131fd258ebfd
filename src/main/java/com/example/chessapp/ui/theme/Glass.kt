/*
 * Defines the fill, border and corner values for translucent panels, and a modifier that clips to
 * a shape and applies the fill.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 10% white gives the panel tint over a dark background. The border, at 25%, stands out more than
 * the fill.
 */
val panelFill = Color.White.copy(alpha = 0.10f)
val panelBorder = Color.White.copy(alpha = 0.25f)
val uiCornerRadius = 16.dp

/** A translucent glass panel in [shape]. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill)
