package io.caltanix.intellij.ui.model

/**
 * One custom object on the source org: its API name and display label.
 */
data class SalesforceObject(val apiName: String, val label: String)
