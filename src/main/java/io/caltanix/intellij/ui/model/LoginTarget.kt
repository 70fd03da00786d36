/*
 * Each log-in target carries a display title for the UI.
 */
package io.caltanix.intellij.ui.model

/** Log-in target categories. */
enum class LoginTarget(val title: String) {
    PRODUCTION("Production"),
    SANDBOX("Sandbox"),
    MY_DOMAIN("My Domain"),
}
