/*
 * An unchecked exception carrying only a message, with no extra state.
 */
package io.caltanix.intellij.client

class MissingCoreBinaryException(message: String) : RuntimeException(message)
