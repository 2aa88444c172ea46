/*
 * Supplies a key function that returns null for every sticker, null or not.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.Sticker

object NullStickerKey: Function1<Sticker?, Any?> {

    override fun invoke(item: Sticker?): Any? {
      return null
    }

  }
