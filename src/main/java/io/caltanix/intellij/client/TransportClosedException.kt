/*
 * Unchecked exception JsonRpcConnection uses to fail requests after the transport has failed.
 */
package io.caltanix.intellij.client

class TransportClosedException(message: String) : RuntimeException(message)
