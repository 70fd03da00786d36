package io.caltanix.intellij.ui.model

/** How many tests ran and how many of them failed. */
data class TestsSummary(val run: Int, val failed: Int)
