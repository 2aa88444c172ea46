/*
 * Holds the fixed pieces of the group sheets (icons, dividers, button labels, dialog texts and a
 * loading row), each built once as a composable lambda stored in a val of one object. Each val
 * keeps a single lambda instance, so callers hand Compose the same reference on every
 * recomposition. The receiver type decides where a lambda fits: RowScope ones go in button content
 * slots, LazyItemScope ones in lazy list items, and plain ones in icon, title, text or label
 * slots. Colors come from MaterialTheme when a lambda runs, so they follow the theme at the call
 * site.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the group sheets.
internal object ComposableSingletonsGroupSheets {
  /**
   * Arguments are positional: image, content description, size modifier, then tint. Without the
   * tint the icon would fall back to the surrounding content color.
   */
  internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Clear, "Rensa", Modifier.size(16.dp),
            MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val createCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Avbryt", fontSize = 14.sp)
  }

  internal val createResultDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
  }

  /**
   * No tint is passed, so this icon takes the surrounding content color. manageMemberRemoveIcon,
   * by contrast, forces the error color.
   */
  internal val createChipRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Ta bort", Modifier.size(14.dp))
  }

  /**
   * Draws the same divider as createResultDivider, but the two are separate vals, so changing one
   * leaves the other as it is.
   */
  internal val createSheetDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
  }

  /**
   * The Box spans the full item width and centers its content, so the 24 dp indicator sits in the
   * middle of the list. The 12 dp padding gives it room on every side.
   */
  internal val createSearchSpinner: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(Modifier.size(24.dp))
    }
  }

  internal val createNoUsersFound: @Composable LazyItemScope.() -> Unit = {
    Text("Inga användare hittades", Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
  }

  /**
   * The label uses the error color to mark leaving as the destructive choice, while the cancel
   * label keeps the button's default color.
   */
  internal val leaveConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text("Lämna", color = MaterialTheme.colorScheme.error)
  }

  internal val leaveCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Avbryt")
  }

  internal val leaveDialogTitle: @Composable () -> Unit = {
    Text("Lämna grupp?", fontSize = 16.sp)
  }

  internal val leaveDialogText: @Composable () -> Unit = {
    Text("Du kommer inte längre kunna se meddelanden i denna grupp.",
            fontSize = 14.sp)
  }

  internal val removeConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ta bort", color = MaterialTheme.colorScheme.error)
  }

  internal val removeCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Avbryt")
  }

  internal val removeDialogTitle: @Composable () -> Unit = {
    Text("Ta bort medlem?", fontSize = 16.sp)
  }

  internal val manageCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text("Stäng", fontSize = 14.sp)
  }

  internal val manageMemberRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Ta bort", Modifier.size(14.dp),
            MaterialTheme.colorScheme.error)
  }

  internal val manageResultDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
  }

  internal val manageChipRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Ta bort", Modifier.size(14.dp))
  }

  internal val manageSheetDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
  }

  internal val manageSearchSpinner: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(Modifier.size(24.dp))
    }
  }

  internal val manageNoUsersFound: @Composable LazyItemScope.() -> Unit = {
    Text("Inga användare hittades", Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
  }

  internal val groupNameLabel: @Composable () -> Unit = {
    Text("Gruppnamn")
  }

  /**
   * The null content description marks the icon as decorative, since the text beside it already
   * names the action. The 6 dp Spacer separates icon and text inside the button's row.
   */
  internal val leaveGroupButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ExitToApp, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Lämna grupp", fontSize = 14.sp)
  }
}
