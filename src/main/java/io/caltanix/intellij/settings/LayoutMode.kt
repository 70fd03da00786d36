package io.caltanix.intellij.settings

/**
 * Compare layout mode. [wireId] is the value sent to the sidecar.
 */
enum class LayoutMode(val wireId: String) {
    WHOLE("whole"),
    ELEMENTS("elements"),
}
