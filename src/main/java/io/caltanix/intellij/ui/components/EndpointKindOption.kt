package io.caltanix.intellij.ui.components

/**
 * The kinds offered by the source/target Kind dropdown.
 */
internal enum class EndpointKindOption(val title: String) {
    SALESFORCE("Salesforce"),
    GIT("Git repository"),
    GITHUB("GitHub"),
}
