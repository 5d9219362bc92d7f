package dev.ipf.whitenoise.android.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MessageTextCopy
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun rememberMessageTextCopy(): MessageTextCopy =
    MessageTextCopy(stringResource(R.string.message_deleted), stringResource(R.string.message_attachment))

/** The local time of day (HH:mm) of a record's timestamp in seconds. */
@Composable
fun rememberedClockTime(recordedAt: ULong): String =
    remember(recordedAt) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(recordedAt.toLong() * 1000)) }

/** The local date and time of a record's timestamp in seconds. */
fun messageDateTime(recordedAt: ULong): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(recordedAt.toLong() * 1000))
