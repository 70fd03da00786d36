package io.caltanix.intellij.ui

private const val BUNDLE_PATH = "messages.CaltanixBundle"
