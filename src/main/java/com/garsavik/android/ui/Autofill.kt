/*
 * Hooks a composable into Compose autofill by registering a remembered AutofillNode in the
 * autofill tree. Its bounding box is updated from each global layout pass, and autofill is
 * requested when the field gains focus and cancelled when it loses focus.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree

fun Modifier.autofill(
    autofillTypes: List<AutofillType>,
    onFill: (String) -> Unit,
): Modifier = composed {
    val autofill = LocalAutofill.current
    val autofillTree = LocalAutofillTree.current
    // remember keeps one node across recompositions, so the types and callback from the first
    // composition stay in use.
    val node = remember { AutofillNode(autofillTypes = autofillTypes, onFill = onFill) }
    autofillTree += node

    this
        .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
        .onFocusChanged { focusState ->
            if (focusState.isFocused) {
                // When no Autofill is provided, both ?. calls do nothing.
                autofill?.requestAutofillForNode(node)
            } else {
                autofill?.cancelAutofillForNode(node)
            }
        }
}
