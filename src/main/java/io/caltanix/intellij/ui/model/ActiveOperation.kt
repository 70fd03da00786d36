/*
 * Pairs an operation's numeric id with a kind string, and holds nothing else.
 */
package io.caltanix.intellij.ui.model

data class ActiveOperation(val operationId: Long, val kind: String)
