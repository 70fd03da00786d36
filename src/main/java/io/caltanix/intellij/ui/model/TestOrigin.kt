package io.caltanix.intellij.ui.model

/**
 * Where a test row originates.
 */
enum class TestOrigin {
    /** A test pulled into the deploy by the current session. */
    SESSION,

    /** A context test declared by one of the target's bundles. */
    TARGET,
}
