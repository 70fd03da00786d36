/*
 * Resolves localized UI text by key from one resource bundle, substituting any given parameters.
 */
package io.caltanix.intellij.ui

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

/**
 * The same path feeds both DynamicBundle and the key annotation, so the two stay aligned.
 */
private const val BUNDLE_PATH = "messages.CaltanixBundle"

object CaltanixBundle : DynamicBundle(BUNDLE_PATH) {
    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE_PATH) key: String, vararg params: Any?): String =
        getMessage(key, *params)
}
