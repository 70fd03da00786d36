/*
 * Three deploy modes: best effort, validate only, and all or nothing.
 */
package io.caltanix.intellij.ui.model

enum class DeployMode { BEST_EFFORT, VALIDATE_ONLY, ALL_OR_NOTHING }
