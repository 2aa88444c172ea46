package com.garsavik.android.ui

/**
 * Private, so only code in this file can use these styles.
 */
private enum class BadgeStyle { NewPB, AboveAvg, BelowAvg }
