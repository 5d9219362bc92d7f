package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The dark scheme draws on black surfaces. */
private val BlackColorScheme = darkColorScheme(background = Color.Black, surface = Color.Black)

@Composable
fun WhiteNoiseTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) BlackColorScheme else lightColorScheme(),
        content = content,
    )
}

/** True under the black-surface scheme, where surfaces need outlines to stand apart. */
@Composable
fun isAmoledSurfaceTheme(): Boolean = MaterialTheme.colorScheme.surface == Color.Black

@Composable
fun amoledSurfaceBorderStroke(): BorderStroke = if (isAmoledSurfaceTheme()) {
    BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
} else {
    BorderStroke(0.dp, Color.Transparent)
}
