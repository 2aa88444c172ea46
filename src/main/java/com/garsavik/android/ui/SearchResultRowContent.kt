/*
 * Draws one user search result as a clickable row in a lazy list, picked by index from the list
 * given at construction. Selection is matched by id against the shared selectedMembers state, and
 * a click flips that membership. Adding a user also clears the shared search text and results,
 * which this class only writes. The row shows an avatar, the name stretched across the free width,
 * and a check icon while the user is selected.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.UserSearchResult

internal class SearchResultRowContent(
    private val items: List<UserSearchResult>,
    private val selectedMembers: MutableState<List<UserSearchResult>>,
    private val searchText: MutableState<String>,
    private val searchResults: MutableState<List<UserSearchResult>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // Matching by id, not by equality, means a result whose other fields differ still counts
        // as selected.
        val isSelected = selectedMembers.value.any { it.id == result.id }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(isSelected, result) {
                    {
                        // Toggles the selection; selecting a user also resets the search
                        if (isSelected) {
                            // Removes every entry with this id, so any duplicates are dropped
                            // together.
                            selectedMembers.value = selectedMembers.value.filter { it.id != result.id }
                        } else {
                            // Appends at the end, which keeps the selected members in the order
                            // they were picked.
                            selectedMembers.value = selectedMembers.value + result
                            searchText.value = ""
                            searchResults.value = emptyList()
                        }
                    }
                })
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatar(result.name, false, 32)
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = result.name,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }

}
