/*
 * Draws reusable rows for the chat, list and score screens: an initial-letter avatar, a
 * conversation row, leaderboard and own-score rows, a sticker picker cell and a message bubble.
 * MessageBubble first turns the message's type and JSON data into RichMessageData through
 * richData. It then picks one body in a fixed order: sticker, location, score card, else plain
 * text or the rich fallback. The bubble's corner shape and top spacing come from the message's
 * position in a run from one sender. ConversationRowItem titles a conversation through
 * conversationTitle and passes that title to UserAvatar, which shows only its first letter.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.GameScore
import com.garsavik.android.models.LeaderboardEntry
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageGroupPosition
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.models.MessageType
import com.garsavik.android.models.RichMessageData
import com.garsavik.android.models.RichSubtype
import com.garsavik.android.models.Sticker
import com.garsavik.android.models.SyncStatus
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * Round avatar with the name's initial; a green dot at the bottom end marks an online user.
 * size is in dp.
 */
@Composable
fun UserAvatar(name: String, isOnline: Boolean, size: Int) {
    // The outer box fixes the size, so the online dot can sit over the circle's corner without
    // growing the avatar.
    Box(Modifier.size(size.dp)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(NeonColors.Purple, NeonColors.Magenta))),
            contentAlignment = Alignment.Center
        ) {
            // Leading spaces are skipped and a blank name shows "?". The letter scales with the
            // avatar: at size 40 it is 16.8 sp.
            Text(
                text = name.trim().firstOrNull()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = (size * 0.42f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        if (isOnline) {
            // The dot is a quarter of the avatar, for example 10 dp at size 40. Its border in the
            // surface colour sets it off from the gradient beneath.
            Box(
                Modifier
                    .size((size / 4).dp)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(GameOverColors.green)
                    .border(1.5.dp, MaterialTheme.colorScheme.surface, CircleShape)
            )
        }
    }
}

/** A conversation without a name falls back to its members. */
internal fun conversationTitle(conversation: Conversation): String =
    conversation.name ?: conversation.memberNames?.joinToString(", ") ?: "Okänd"

/**
 * One conversation in the messages list: avatar, name, last message and the unread count.
 */
@Composable
fun ConversationRowItem(conversation: Conversation, enabled: Boolean, onClick: () -> Unit) {
    // The title is computed once and used both for the avatar's letter and the name line.
    val title = conversationTitle(conversation)
    // A missing count is treated as zero, which hides the badge and keeps the name at medium
    // weight.
    val unread = conversation.unreadCount ?: 0
    // A disabled row still shows but is drawn at half opacity and ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(title, conversation.isOnline == true, 40)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Unread conversations get a bold name; the same count decides the badge at the end of
            // the row.
            Text(
                text = title,
                fontSize = 15.sp,
                fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // With no last message the row shows only the name.
            conversation.lastMessage?.let { last ->
                // In groups the sender is named, since several people write.
                val sender = conversation.lastMessageSender
                Text(
                    text = if (conversation.isGroup && sender != null) "$sender: $last" else last,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The badge shows the count as is, with no cap, for example "12".
        if (unread > 0) {
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(NeonColors.Cyan)
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                Text("$unread", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One leaderboard entry: rank, name and score; the current user is highlighted.
 */
@Composable
fun LeaderboardRow(entry: LeaderboardEntry) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 35 dp rank column keeps the names aligned, whatever the rank's width.
        Text(
            text = "#${entry.rank}",
            modifier = Modifier.width(35.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        // The name takes the remaining width and is cut with an ellipsis, so a long name never
        // pushes the score out of the row.
        Text(
            text = entry.displayName,
            modifier = Modifier.weight(1f),
            color = if (entry.isCurrentUser) NeonColors.Cyan else Color.White,
            fontSize = 14.sp,
            fontWeight = if (entry.isCurrentUser) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = "${entry.score}",
            color = NeonColors.Cyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * One of the user's own scores: 1-based rank, score, the two side scores and the date.
 */
@Composable
fun ScoreRow(rank: Int, score: GameScore) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The rank is passed in by the caller, not read from the score, so the numbering follows
        // the list's order.
        Text(
            text = "$rank.",
            modifier = Modifier.width(30.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        Column(Modifier.weight(1f)) {
            Text(
                text = "${score.score} poäng",
                color = NeonColors.Cyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two side scores sit side by side under the total, each in its own side
                // colour.
                Text("${score.leftScore}", color = NeonColors.CarnivalRed, fontSize = 11.sp)
                Text("${score.rightScore}", color = NeonColors.StudyBlue, fontSize = 11.sp)
            }
        }
        // created_at is ISO 8601, so its first ten characters are the date.
        Text(score.createdAt.take(10), color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
    }
}

/**
 * A sticker cell of the picker grid.
 */
@Composable
fun StickerItem(sticker: Sticker, onClick: () -> Unit) {
    // The clip comes before clickable, so the press feedback follows the rounded shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        StickerSpriteView(sticker, spriteSize = 64.dp)
    }
}

/**
 * A lenient parser for rich payloads: extra keys in message data are skipped instead of failing
 * the decode.
 */
private val richJson = Json { ignoreUnknownKeys = true }

/**
 * A rich message carries {subtype, payload, fallback}; the typed kinds carry the payload alone.
 */
private fun richData(message: Message): RichMessageData? {
    // Messages without data produce no rich content, whatever their type.
    val data = message.messageData ?: return null
    return when (message.messageType) {
        // A rich payload that fails to decode yields null instead of throwing. The bubble then
        // falls back to the message's own text.
        MessageType.RICH -> runCatching { richJson.decodeFromJsonElement(RichMessageData.serializer(), data) }.getOrNull()
        // The typed kinds carry only the payload, so it is wrapped with the matching subtype. The
        // bubble then reads every kind through the same accessors.
        MessageType.STICKER -> RichMessageData(RichSubtype.STICKER.value, data)
        MessageType.LOCATION -> RichMessageData(RichSubtype.LOCATION.value, data)
        MessageType.SCORE_CARD -> RichMessageData(RichSubtype.SCORE_CARD.value, data)
        // Plain text never has rich content, even if it carries data.
        MessageType.TEXT -> null
    }
}

/**
 * One chat message: text, sticker, location or score card, with its reactions below. A long press
 * opens the reaction picker; tapping a reaction toggles it.
 */
@Composable
fun MessageBubble(
    message: Message,
    groupPosition: MessageGroupPosition,
    isGroup: Boolean,
    reactions: List<MessageReaction>,
    onReactionClick: () -> Unit,
    onReaction: (String) -> Unit
) {
    // Own messages align to the end and use the primary colours; others align to the start.
    val isMine = message.isMine
    // Messages in a run from one sender sit close together, with squared corners where they join.
    val joinsAbove = groupPosition == MessageGroupPosition.MIDDLE || groupPosition == MessageGroupPosition.LAST
    // Corner order is top-start, top-end, bottom-end, bottom-start. Only the corners on the
    // aligned side are squared. Example: an own MIDDLE message gets 16, 4, 4, 16; an own FIRST
    // gets 16, 16, 4, 16. Any position that joins neither way keeps all four corners at 16 dp.
    val joinsBelow = groupPosition == MessageGroupPosition.FIRST || groupPosition == MessageGroupPosition.MIDDLE
    val round = 16.dp
    val joined = 4.dp
    val shape = if (isMine) {
        RoundedCornerShape(round, if (joinsAbove) joined else round, if (joinsBelow) joined else round, round)
    } else {
        RoundedCornerShape(if (joinsAbove) joined else round, round, round, if (joinsBelow) joined else round)
    }
    // Keyed on the type and data, so the JSON decode reruns only when those change, not on every
    // recomposition.
    val rich = remember(message.messageType, message.messageData) { richData(message) }
    // An unknown sticker id gives no sticker, and the body falls through to the later branches.
    val sticker = rich?.asStickerData()?.stickerId?.let { Sticker.find(it) }
    val location = rich?.asLocationData()
    val scoreCard = rich?.asScoreCardData()
    // A sticker has a transparent bubble, so the sprite stands on the chat background.
    val bubbleColor = when {
        sticker != null -> Color.Transparent
        isMine -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant

    // A message that joins the one above gets 1 dp of space; the start of a run gets 6 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = if (joinsAbove) 1.dp else 6.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
    ) {
        // In groups the sender's name heads each run of someone else's messages.
        if (isGroup && !isMine && !joinsAbove) {
            // Only the first message of a run carries the name, so consecutive messages from one
            // sender are labelled once.
            Text(
                text = message.senderName,
                modifier = Modifier.padding(start = 12.dp, bottom = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Box(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(shape)
                .background(bubbleColor)
                .combinedClickable(onClick = {}, onLongClick = onReactionClick)
                // Messages not yet on the server are dimmed.
                .alpha(if (message.syncStatus == SyncStatus.PENDING) 0.6f else 1f)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The branches are tried in order, so a message that yields a sticker never shows its
            // location or score card. The last branch prefers non-empty content, then the rich
            // fallback, then an empty string.
            when {
                sticker != null -> StickerSpriteView(sticker, spriteSize = 96.dp)
                location != null -> Column {
                    Text(
                        text = "📍 ${location.placeName ?: "Plats"}",
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Locale.US keeps a dot as the decimal separator on any device. Five decimals
                    // are shown, so 59.329323 becomes "59.32932".
                    Text(
                        text = String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude),
                        color = textColor.copy(alpha = 0.7f),
                        fontSize = 11.sp
                    )
                }
                scoreCard != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎮 Poäng", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                    // A missing score shows as "0p".
                    Text(
                        text = "${scoreCard.score ?: 0}p",
                        color = NeonColors.Cyan,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // The side scores appear only when both are present; one alone is not shown.
                    if (scoreCard.leftScore != null && scoreCard.rightScore != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${scoreCard.leftScore}", color = NeonColors.CarnivalRed, fontSize = 12.sp)
                            Text("${scoreCard.rightScore}", color = NeonColors.StudyBlue, fontSize = 12.sp)
                        }
                    }
                }
                // Text, or the fallback of a rich message that cannot be shown.
                else -> Text(
                    text = message.content?.takeIf { it.isNotEmpty() } ?: rich?.fallback ?: "",
                    color = textColor,
                    fontSize = 15.sp
                )
            }
        }
        // Without reactions no row is added, so the bubble's height is unchanged.
        if (reactions.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each chip shows the emoji and its count and passes its emoji to onReaction on
                // tap.
                reactions.forEach { reaction ->
                    // The user's own reactions are highlighted.
                    Text(
                        text = "${reaction.emoji} ${reaction.count}",
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (reaction.userReacted) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                            .clickable { onReaction(reaction.emoji) }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
