package com.garsavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.garsavik.android.models.Sticker

/**
 * Grid cell content: draws the sticker at idx with a callback that reports it to
 * onStickerSelected.
 */
class StickerGridItem(
    private val items: List<Sticker>,
    private val onStickerSelected: (Sticker) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
      itemScope: LazyItemScope,
      idx: Int,
      composer: Composer,
      changed: Int
    ) {
      val sticker = items[idx]
      // The click callback is kept across recompositions until its inputs change
      val inputsChanged = composer.changed(onStickerSelected) or composer.changedInstance(sticker)
      var onClick = composer.rememberedValue()
      if (inputsChanged || onClick === Composer.Empty) {
        onClick = StickerSelectedCallback(onStickerSelected, sticker)
        composer.updateRememberedValue(onClick)
      }
      StickerItem(sticker, onClick as StickerSelectedCallback, composer, 0
      );
    }
  }
