package com.garsavik.android.ui

/**
 * Private, so only this file can use it; MY_SCORES repeats the dashboard title.
 */
private enum class HighScoreTab(val title: String) {
    MY_SCORES("Mina poäng"),
    LEADERBOARD("Topplistan")
}
