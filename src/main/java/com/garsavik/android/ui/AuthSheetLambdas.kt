/*
 * Provides small composable lambdas for labels, icons and a name error message. Each is a
 * top-level value created once, so every read returns the same instance.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means this lambda can only be invoked inside a row scope, such as a
 * Material button's content.
 */
internal val authSheetCloseButtonLambda: @Composable RowScope.() -> Unit = { Text("Stäng") }

/**
 * maxLines = 1 keeps the 12 sp label on one line.
 */
internal val authSheetEmailLabelLambda: @Composable () -> Unit = { Text("E-post", fontSize = 12.sp, maxLines = 1) }

/**
 * A null description marks the icon as decorative, so accessibility services skip it.
 */
internal val authSheetEmailIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Email, null) }

internal val authSheetLockIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Lock, null) }

internal val authSheetNameLabelLambda: @Composable () -> Unit = { Text("Namn", fontSize = 12.sp, maxLines = 1) }

internal val authSheetPersonIconLambda: @Composable () -> Unit = { Icon(Icons.Default.Person, null) }

/**
 * At 11 sp this is one size below the 12 sp labels.
 */
internal val authSheetNameTakenLambda: @Composable () -> Unit = { Text("Visningsnamnet är redan taget", fontSize = 11.sp) }
