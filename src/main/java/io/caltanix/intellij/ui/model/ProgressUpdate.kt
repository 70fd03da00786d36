/*
 * Immutable progress event; current, total and detail are null when the sender left them out.
 */
package io.caltanix.intellij.ui.model

data class ProgressUpdate(
    val operationId: Long,
    val stage: String,
    val current: Int?,
    val total: Int?,
    val detail: String?,
    val message: String,
)
