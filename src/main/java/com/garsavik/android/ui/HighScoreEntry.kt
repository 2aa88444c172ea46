/*
 * Pairs a player name with an integer score; generated equality compares both fields.
 */
package com.garsavik.android.ui

data class HighScoreEntry(val name: String, val score: Int)
