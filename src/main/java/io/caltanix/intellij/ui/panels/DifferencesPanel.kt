package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.DeployMode

fun deployModeLabelKey(mode: DeployMode): String = when (mode) {
    DeployMode.BEST_EFFORT -> "review.deployMode.bestEffort"
    DeployMode.VALIDATE_ONLY -> "review.deployMode.validateOnly"
    DeployMode.ALL_OR_NOTHING -> "review.deployMode.allOrNothing"
}
