/*
 * Turns a per-sticker key function into an index-based one that applies it to items[index].
 */
package com.garsavik.android.ui

import com.garsavik.android.models.Sticker

class StickerKeyAt(
    private val key: Function1<Sticker, Any>,
    private val items: List<Sticker>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
      return key.invoke(items[index])
    }
  }
