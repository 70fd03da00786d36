/*
 * Defines three constant kinds of target health finding, carrying no data or behavior.
 */
package io.caltanix.intellij.ui.model

enum class TargetHealthFindingKind {
    UNFIXABLE,
    DUPLICATE,
    MISSING_CATALOG,
}
