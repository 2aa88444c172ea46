/*
 * Defines three dashboard tabs, each pairing a literal Swedish display title with an icon from
 * Material's default icon set.
 */
package com.garsavik.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ordinals and entries follow this declaration order.
 */
enum class DashboardTab(val title: String, val icon: ImageVector) {
    MY_SCORES("Mina poäng", Icons.Default.List),
    STATISTICS("Statistik", Icons.Default.BarChart),
    PROFILE("Profil", Icons.Default.Person)
}
