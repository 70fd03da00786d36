package io.caltanix.intellij

/**
 * Centralized plugin identifiers.
 */
object PluginInfo {
    // Plugin ID
    const val ID: String = "io.caltanix"

    // Human readable name
    const val NAME: String = "Caltanix: Salesforce Compare & Deploy"

    // Minimum IDE build
    const val MIN_BUILD: String = "242"

    // Where to send users for support
    const val SUPPORT_URL: String = "https://plugin-support.example/"
}
