/*
 * Draws a list section's title as one Text in the theme's primary colour and titleSmall style,
 * padded 16 dp left and right and 8 dp above and below.
 */
package dev.ipf.whitenoise.android.ui.chats.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A titled break between groups of rows in a list. */
@Composable
fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
