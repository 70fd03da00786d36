/*
 * Lists four outcome states for an Fls operation: updated, skipped, failed, or never attempted.
 */
package io.caltanix.intellij.ui.model

enum class FlsStatus { UPDATED, SKIPPED, FAILED, NOT_ATTEMPTED }
