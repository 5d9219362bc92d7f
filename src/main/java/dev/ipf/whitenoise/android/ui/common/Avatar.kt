package dev.ipf.whitenoise.android.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** Initials on a circle coloured from [pubkey]. Nothing is fetched, so [pictureUrl] is not drawn. */
@Composable
fun Avatar(name: String, pubkey: String, size: Dp, pictureUrl: String?) {
    val initials = initialsOf(name).ifEmpty { "?" }
    Box(
        modifier = Modifier
            .size(size)
            .background(Color.hsv(avatarHue(pubkey), 0.5f, 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = initials, color = Color.White, fontSize = (size.value * 0.4f).sp)
    }
}

/** Up to two initials of [name], as avatars show them. */
fun initialsOf(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }

/** The hue (0–360) of the avatar of [key]: one person, one colour, in the app and its notifications. */
fun avatarHue(key: String): Float = Math.floorMod(key.hashCode(), 360).toFloat()
