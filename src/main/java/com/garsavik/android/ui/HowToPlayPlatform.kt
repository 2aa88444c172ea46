/*
 * Lists two platform values, web and mobile; ordinals follow declaration order.
 */
package com.garsavik.android.ui

enum class HowToPlayPlatform { WEB, MOBILE }
