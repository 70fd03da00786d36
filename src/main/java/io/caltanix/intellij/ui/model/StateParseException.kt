package io.caltanix.intellij.ui.model

/**
 * Thrown when saved state cannot be read or parsed.
 */
class StateParseException(message: String) : RuntimeException(message)
