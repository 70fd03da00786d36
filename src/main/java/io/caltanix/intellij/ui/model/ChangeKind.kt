/*
 * Lists three change outcomes: add, update, or no change.
 */
package io.caltanix.intellij.ui.model

enum class ChangeKind { ADD, UPDATE, NO_CHANGE }
