/*
 * Tests LspFraming's Content-Length framing: frames written by writeFrame come back byte for byte
 * from readFrame, and missing, bad, oversized or truncated input makes readFrame throw
 * FrameException. Every input is built from a UTF-8 string, so header and payload bytes are exact.
 */
package io.caltanix.intellij.client

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class LspFramingTest {
    private val framing = LspFraming()

    private fun stream(text: String) = ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))

    @Nested
    inner class RoundTrip {
        @Test
        fun `multi-byte UTF-8 payloads come back whole, and the stream ends cleanly between frames`() {
            // Non-ASCII characters make the byte count larger than the character count, so a
            // length taken from characters would cut this payload short.
            val first = """{"name":"Zoë → 日本"}""".toByteArray(Charsets.UTF_8)
            val second = "{}".toByteArray(Charsets.UTF_8)
            val out = ByteArrayOutputStream()
            framing.writeFrame(out, first)
            framing.writeFrame(out, second)
            val input = ByteArrayInputStream(out.toByteArray())

            assertArrayEquals(first, framing.readFrame(input))
            assertArrayEquals(second, framing.readFrame(input))
            // End of stream exactly between frames is a clean close.
            assertNull(framing.readFrame(input))
        }

        @Test
        fun `a header ended by bare newlines, with other headers, is accepted`() {
            // The header name is in lower case and the lines end with a bare LF; the Content-Type
            // header checks that other headers are skipped.
            val input = stream("Content-Type: x\ncontent-length: 5\n\nhello")
            assertEquals("hello", String(framing.readFrame(input)!!, Charsets.UTF_8))
        }
    }

    @Nested
    inner class Errors {
        private fun assertFrameError(text: String) {
            assertThrows(FrameException::class.java) { framing.readFrame(stream(text)) }
        }

        @Test
        fun `a header block without Content-Length is rejected`() =
            assertFrameError("Content-Type: application/json\r\n\r\n{}")

        @Test
        fun `a non-numeric Content-Length is rejected`() = assertFrameError("Content-Length: 1x\r\n\r\n{}")

        @Test
        fun `a negative Content-Length is rejected`() = assertFrameError("Content-Length: -1\r\n\r\n")

        /**
         * One byte over the limit: 64 × 1024 × 1024 + 1 = 67108865.
         */
        @Test
        fun `a Content-Length over the 64 MiB limit is rejected`() =
            assertFrameError("Content-Length: ${64L * 1024 * 1024 + 1}\r\n\r\n")

        /**
         * The header line ends, but the blank line that closes the block never comes.
         */
        @Test
        fun `end of stream inside the header block is rejected`() = assertFrameError("Content-Length: 2\r\n")

        /**
         * Declares 10 bytes but supplies only the 2 bytes of "{}".
         */
        @Test
        fun `end of stream inside the payload is rejected`() = assertFrameError("Content-Length: 10\r\n\r\n{}")
    }
}
