/*
 * Lists four selection states for a header: checked, unchecked, indeterminate and disabled.
 */
package io.caltanix.intellij.ui.components

enum class HeaderSelectionState { CHECKED, UNCHECKED, INDETERMINATE, DISABLED }
