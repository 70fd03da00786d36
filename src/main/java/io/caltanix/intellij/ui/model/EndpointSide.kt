/*
 * Two-valued marker that tells the source endpoint apart from the target endpoint.
 */
package io.caltanix.intellij.ui.model

enum class EndpointSide { SOURCE, TARGET }
