package io.caltanix.intellij.ui.model

/**
 * Key facts for one side (source or target) of an [OrgPreparationObject].
 */
data class OrgPreparationSide(
    val keyState: String,
    val keyStateLabel: String,
    val keyField: String?,
    val recordsAwaitingKey: Int?,
    val outcome: String?,
    val recordsKeyed: Int?,
    val message: String?,
)
