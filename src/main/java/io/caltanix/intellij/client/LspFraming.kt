/*
 * Reads and writes messages framed as a header block, a blank line, then exactly the declared
 * number of payload bytes. writeFrame emits only a Content-Length header and flushes after every
 * frame. readFrame reads header lines as ASCII with CRLF or LF endings. It skips lines without a
 * colon and headers other than Content-Length, matching that name case-insensitively, then reads
 * the payload in full. It returns null for a clean end of stream before any header, and throws
 * FrameException for truncated input or a missing, negative or oversized length.
 */
package io.caltanix.intellij.client

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

class LspFraming {
    fun writeFrame(output: OutputStream, payload: ByteArray) {
        val header = "Content-Length: ${payload.size}\r\n\r\n".toByteArray(StandardCharsets.US_ASCII)
        output.write(header)
        output.write(payload)
        output.flush()
    }

    fun readFrame(input: InputStream): ByteArray? {
        var contentLength: Long? = null
        // Tells a clean end of input apart from an end that arrives partway through a header
        // block.
        var sawHeader = false

        while (true) {
            val line = readHeaderLine(input) ?: run {
                if (sawHeader) {
                    throw FrameException("stream ended before the framed payload completed")
                }
                return null
            }

            // A blank line ends the header block. A blank line before any header also ends it, and
            // then the missing Content-Length check fails.
            if (line.isEmpty()) {
                break
            }

            sawHeader = true
            val separator = line.indexOf(':')
            if (separator < 0) {
                continue
            }

            val name = line.substring(0, separator).trim()
            if (!name.equals("content-length", ignoreCase = true)) {
                continue
            }

            val rawValue = line.substring(separator + 1).trim()
            val value = rawValue.toLongOrNull() ?: throw FrameException(
                "invalid Content-Length value: $rawValue"
            )
            if (value < 0) {
                throw FrameException("invalid Content-Length value: $rawValue")
            }
            // Repeated Content-Length headers overwrite each other, so the last one wins.
            contentLength = value
        }

        val length = contentLength
            ?: throw FrameException("frame header did not contain Content-Length")
        // The check runs before allocation, and the 64 MiB bound also keeps toInt below exact.
        if (length > MAX_FRAME_BYTES) {
            throw FrameException("invalid Content-Length value: $length")
        }
        val payload = ByteArray(length.toInt())

        var read = 0
        // read may return fewer bytes than requested, so this loops until the buffer is full. A
        // zero-length frame skips the loop and returns an empty array.
        while (read < payload.size) {
            val count = input.read(payload, read, payload.size - read)
            if (count < 0) {
                throw FrameException("stream ended before the framed payload completed")
            }
            read += count
        }

        return payload
    }

    @Throws(IOException::class)
    private fun readHeaderLine(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            when {
                // A partial line at end of stream is still returned. For example, "Content-Length:
                // 5" with no newline is returned, the next call gets null, and readFrame throws
                // because a header was seen.
                next < 0 -> return if (buffer.size() == 0) null else decodeHeader(buffer)
                next == '\n'.code -> return decodeHeader(buffer)
                else -> {
                    buffer.write(next)
                    // The limit counts every byte before the newline, including a trailing CR, so
                    // a line of 8193 bytes throws.
                    if (buffer.size() > MAX_HEADER_BYTES) {
                        throw FrameException(
                            "header line exceeded the $MAX_HEADER_BYTES-byte limit"
                        )
                    }
                }
            }
        }
    }

    /**
     * Only one trailing CR is stripped, which lets both CRLF and bare LF endings decode the same
     * way.
     */
    private fun decodeHeader(buffer: ByteArrayOutputStream): String =
        String(buffer.toByteArray(), StandardCharsets.US_ASCII).removeSuffix("\r")

    private companion object {
        const val MAX_HEADER_BYTES = 8192

        /**
         * Upper bound on a single frame's declared `Content-Length`; the reader allocates the
         * declared size up front, so an unbounded value lets one malformed header exhaust the heap.
         */
        const val MAX_FRAME_BYTES: Long = 64L * 1024 * 1024
    }
}
