package com.garsavik.android.ui

/**
 * Internal, so GameOverStatsPanel can use these styles.
 */
internal enum class BadgeStyle { NewPB, AboveAvg, BelowAvg }
