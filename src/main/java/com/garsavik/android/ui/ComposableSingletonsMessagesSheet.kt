/*
 * Keeps fixed composable lambdas for icons, labels and bottom-sheet drag handles as values of one
 * object, so every caller passes the same lambda instance into the slot parameters of menus, a
 * search field, sheets and buttons. None of them holds or takes state. Only searchIcon reads
 * anything from outside, the current theme colour, so there is no call order to respect. All text
 * is fixed literals, not resource lookups.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable content used by the messages sheet.
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsMessagesSheet {

    /**
     * The overflow icon gets a content description because it stands alone, while the menu entry
     * icons below sit next to their own text.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "Meny",
        )
    }

    internal val newGroupMenuText: @Composable () -> Unit = {
        Text(text = "Ny grupp")
    }

    /**
     * The description is null since newGroupMenuText, shown beside it, already carries the label.
     */
    internal val newGroupMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Groups,
            contentDescription = null,
        )
    }

    internal val declinedMenuText: @Composable () -> Unit = {
        Text(text = "Avböjda")
    }

    internal val declinedMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cancel,
            contentDescription = null,
        )
    }

    /**
     * The RowScope receiver matches button content slots. This, closeButtonContent and
     * declinedCloseButtonContent render the same text but stay three separate values.
     */
    internal val headerCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Stäng")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Sök användare...")
    }

    /**
     * The tint is read from MaterialTheme during composition, so it follows whatever theme
     * surrounds the caller.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Clear,
            contentDescription = "Rensa",
        )
    }

    /**
     * Both dragHandle and declinedDragHandle use the library's default handle, so the two sheets
     * share the same top edge.
     */
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Stäng")
    }

    /**
     * Size and tint are fixed inside the lambda, so a caller cannot change them.
     * declineRequestIcon uses the same 20 dp and white.
     */
    internal val acceptRequestIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = "Godkänn",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    internal val declineRequestIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Avböj",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    internal val declinedDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val declinedCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Stäng")
    }

    /**
     * The 13 sp size and semibold weight apply only to this label and override the surrounding
     * text style.
     */
    internal val acceptDeclinedButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Acceptera",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
