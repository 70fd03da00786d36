/*
 * Immutable value grouping per-field and FLS results with sanitized detail text; omitted options
 * default to best-effort mode, no tests summary and no quick deploy.
 */
package io.caltanix.intellij.ui.model

data class DeploymentSummary(
    val fieldResults: List<FieldDeploymentResult>,
    val flsResults: List<FlsResult>,
    val sanitizedDetails: String,
    val deployMode: DeployMode = DeployMode.BEST_EFFORT,
    val testsSummary: TestsSummary? = null,
    val quickDeployAvailable: Boolean = false,
    val quickDeploy: Boolean = false,
)
