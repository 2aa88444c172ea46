/*
 * Turns a per-sticker content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.Sticker

class StickerContentTypeAt(
    private val contentType: Function1<Sticker, Any?>,
    private val items: List<Sticker>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
      return contentType.invoke(items[index])
    }

  }
