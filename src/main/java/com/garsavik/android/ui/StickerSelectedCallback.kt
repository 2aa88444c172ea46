/*
 * Binds a sticker to a handler, giving a no-argument callback that passes that sticker on.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.Sticker

class StickerSelectedCallback(
    private val onStickerSelected: (Sticker) -> Unit,
    private val sticker: Sticker
) : Function0<Unit> {

    override fun invoke() {
      onStickerSelected(sticker);
    }

  }
