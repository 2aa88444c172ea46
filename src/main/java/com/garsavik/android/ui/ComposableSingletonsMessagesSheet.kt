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

    internal val lambda1: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "Meny",
        )
    }

    internal val lambda2: @Composable () -> Unit = {
        Text(text = "Ny grupp")
    }

    /**
     * A null contentDescription makes screen readers skip this icon, so any spoken label has to
     * come from the surrounding content.
     */
    internal val lambda3: @Composable () -> Unit = {
        Icon(
            Icons.Default.Groups,
            contentDescription = null,
        )
    }

    internal val lambda4: @Composable () -> Unit = {
        Text(text = "Avböjda")
    }

    internal val lambda5: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cancel,
            contentDescription = null,
        )
    }

    /**
     * The RowScope receiver means this fits content slots that lay out children in a Row, such as
     * Material3 button content.
     */
    internal val lambda6: @Composable RowScope.() -> Unit = {
        Text(text = "Stäng")
    }

    internal val lambda7: @Composable () -> Unit = {
        Text(text = "Sök användare...")
    }

    /**
     * The tint is read from MaterialTheme where this lambda is composed, so it follows whichever
     * color scheme is active at that point.
     */
    internal val lambda8: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val lambda9: @Composable () -> Unit = {
        Icon(
            Icons.Default.Clear,
            contentDescription = "Rensa",
        )
    }

    /**
     * This only draws the standard drag handle; dragging behavior comes from the sheet that hosts
     * it.
     */
    internal val lambda10: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val lambda11: @Composable RowScope.() -> Unit = {
        Text(text = "Stäng")
    }

    /**
     * Size and white tint are fixed rather than taken from MaterialTheme, so the icon stays white
     * at 20dp in both light and dark color schemes.
     */
    internal val lambda12: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = "Godkänn",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    internal val lambda13: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Avböj",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    internal val lambda14: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val lambda15: @Composable RowScope.() -> Unit = {
        Text(text = "Stäng")
    }

    internal val lambda16: @Composable RowScope.() -> Unit = {
        Text(
            text = "Acceptera",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
