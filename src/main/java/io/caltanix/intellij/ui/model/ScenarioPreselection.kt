package io.caltanix.intellij.ui.model

/**
 * The resolved outcome of applying a scenario's `preconditions:` to the current
 * source org's `changedComponents`. A pure value: producing it never touches
 * the tree.
 */
data class ScenarioPreselection(
    /** The changed-component rows to ✓. */
    val selected: Set<ComponentKey>,
    /** The simulated FLS policy to set, or `null` to leave the current FLS
     *  policy unchanged. */
    val flsMode: FlsMode?,
    /** The deploy mode to set, or `null` to leave the current deploy mode
     *  unchanged. */
    val deployMode: DeployMode?,
    /** Scenario preconditions skipped because their metadata type did not
     *  appear in `changedComponents`. */
    val unmatched: List<String>,
)
