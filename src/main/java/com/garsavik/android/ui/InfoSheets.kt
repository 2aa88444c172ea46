/*
 * Builds the info sheets. SheetLinks shows one button per SheetLink and reports the pick through
 * onOpen. AboutSheet and HowToPlaySheet each fill the screen with a scrolling column and close
 * through onDismiss. The how-to-play text is a fixed list of typed blocks built for a platform,
 * and the sheet maps each block's kind to a text style.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Data-class equality compares both kind and text.
 */
private data class HowToPlayBlock(val kind: HowToPlayBlockKind, val text: String)

/** The sheets GameScreen opens from its links; the dashboard only for signed-in players. */
enum class SheetLink(val label: String) {
    /**
     * Buttons appear in declaration order, since SheetLinks walks entries.
     */
    HIGH_SCORES("Topplista"),
    DASHBOARD("Min sida"),
    ABOUT("Om spelet"),
    HOW_TO_PLAY("Så spelar du")
}

/** One text button per sheet, on the start screen and under the game over panel. */
@Composable
fun SheetLinks(isLoggedIn: Boolean, onOpen: (SheetLink) -> Unit) {
    Row {
        // Example: when signed out, DASHBOARD is dropped and three buttons remain; when signed in,
        // all four show.
        SheetLink.entries.filter { isLoggedIn || it != SheetLink.DASHBOARD }.forEach {
            TextButton(onClick = { onOpen(it) }) { Text(it.label, color = NeonColors.Cyan, fontSize = 12.sp) }
        }
    }
}

/** The about paragraphs that the game page sends with its static content. */
@Composable
fun AboutSheet(paragraphs: List<String>, onDismiss: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = NeonColors.BaseDark) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Om spelet", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, content = aboutSheetCloseIconLambda)
            }
            // One Text per paragraph in list order; an empty list leaves only the header.
            paragraphs.forEach {
                Text(it, Modifier.padding(vertical = 4.dp), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
            }
        }
    }
}

/** Only the controls differ: touch on mobile, keys on the web. */
private fun howToPlayBlocks(platform: HowToPlayPlatform): List<HowToPlayBlock> = listOf(
    HowToPlayBlock(HowToPlayBlockKind.SECTION, "Så spelar du"),
    HowToPlayBlock(HowToPlayBlockKind.SUBSECTION, "Styrning"),
    HowToPlayBlock(
        HowToPlayBlockKind.PARAGRAPH,
        when (platform) {
            // The when is an expression over HowToPlayPlatform, so it must cover every platform; a
            // new platform needs its own controls text here before this compiles.
            HowToPlayPlatform.MOBILE -> "Svep eller dra på skärmen för att gå, håll kvar för att fortsätta åt samma håll. Tryck på den runda knappen i kanten för att dricka."
            HowToPlayPlatform.WEB -> "Gå med piltangenterna. Tryck på mellanslag för att dricka."
        }
    ),
    HowToPlayBlock(HowToPlayBlockKind.SUBSECTION, "Håll koll"),
    HowToPlayBlock(
        HowToPlayBlockKind.PARAGRAPH,
        "Fylla, kiss och skada syns i kanten. Blir kissnödigheten eller skadan för stor är spelet slut."
    )
)

/** The blocks for the given platform, with the close button below them. */
@Composable
fun HowToPlaySheet(platform: HowToPlayPlatform, onDismiss: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = NeonColors.BaseDark) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The blocks are built again on each composition from the platform passed in, and each
            // kind picks one of the styles below.
            howToPlayBlocks(platform).forEach { block ->
                when (block.kind) {
                    HowToPlayBlockKind.SECTION -> Text(block.text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    HowToPlayBlockKind.SUBSECTION -> Text(
                        block.text,
                        Modifier.padding(top = 10.dp),
                        color = NeonColors.Cyan,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Paragraphs use the same padding, dimmed white and size as the paragraphs in
                    // AboutSheet.
                    HowToPlayBlockKind.PARAGRAPH -> Text(
                        block.text,
                        Modifier.padding(vertical = 4.dp),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp
                    )
                }
            }
            TextButton(onClick = onDismiss, content = ComposableSingletonsHowToPlaySheet.closeButtonContent)
        }
    }
}
