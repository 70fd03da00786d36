/*
 * An unchecked exception carrying only a message, with no added behavior.
 */
package io.caltanix.intellij.client

class UnsupportedCorePlatformException(message: String) : RuntimeException(message)
