package io.caltanix.intellij.client

import java.io.IOException

/** A framing failure on the core message stream. */
class FrameException(message: String) : IOException(message)
