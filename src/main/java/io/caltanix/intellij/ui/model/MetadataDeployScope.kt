package io.caltanix.intellij.ui.model

/** What the Deploy button does. */
enum class MetadataDeployScope {
    FULL, TRACKING_ONLY, PERMISSIONS_ONLY,
    // Insert the selected object rows as records.
    RECORDS,
}
