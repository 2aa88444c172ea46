package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.models.Message
import com.garsavik.android.models.SyncStatus

internal class OpenReactionPicker(
    private val message: Message,
    private val showReactionPicker: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only synced messages open the picker; other statuses leave the state untouched.
        if (message.syncStatus == SyncStatus.SYNCED) setShowReactionPicker(showReactionPicker, message.messageId)
    }
}

/**
 * The picker state holds the id of the message it is open for; null closes it.
 */
fun setShowReactionPicker(state: MutableState<String?>, messageId: String?) {
    state.value = messageId
}
