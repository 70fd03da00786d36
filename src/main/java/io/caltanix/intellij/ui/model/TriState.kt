package io.caltanix.intellij.ui.model

/** Possible states for the tri-state "Select" column cycle. */
enum class TriState {
    /** No filter — every row passes. */
    OFF,
    /** Only rows whose checkbox is checked pass. */
    SELECTED_ONLY,
    /** Only rows whose checkbox is unchecked pass. */
    UNSELECTED_ONLY
}
