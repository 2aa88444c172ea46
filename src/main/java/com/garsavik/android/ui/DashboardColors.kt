/*
 * Dark-theme palette: neon accents and dark surface colours used by the dashboard UI.
 */
package com.garsavik.android.ui

import androidx.compose.ui.graphics.Color

/** Neon accent colours and dark surface colours. */
internal object DashboardColors {
  /**
   * Each value is an ARGB literal, and the leading FF makes it fully opaque.
   */
  val Cyan = Color(0xFF00F5FF)
  val Purple = Color(0xFF7C4DFF)
  val Magenta = Color(0xFFE040FB)
  val CarnivalRed = Color(0xFFFF4465)
  val StudyBlue = Color(0xFF4DA6FF)
  val BaseDark = Color(0xFF0A0A0F)
  val CardBg = Color(0xFF12121A)
  val CardBorder = Color(0xFF1F1F2E)
}
