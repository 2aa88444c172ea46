/*
 * Renders the sticker at a given index of a lazy grid. StickerItem gets a click callback that
 * passes that sticker to onStickerSelected.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garsavik.android.models.Sticker

class StickerGridItem(
    private val items: List<Sticker>,
    private val onStickerSelected: (Sticker) -> Unit
) {

    @Composable
    operator fun invoke(
      itemScope: LazyGridItemScope,
      idx: Int
    ) {
      // idx must be within items, or this throws IndexOutOfBoundsException.
      val sticker = items[idx]
      // The click callback is kept across recompositions until its inputs change
      val onClick = remember(onStickerSelected, sticker) { StickerSelectedCallback(onStickerSelected, sticker) }
      StickerItem(sticker, onClick
      );
    }
  }
