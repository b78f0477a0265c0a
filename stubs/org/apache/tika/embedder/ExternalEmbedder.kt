// Stand-in for Apache Tika's ExternalEmbedder: called members only.
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

object ExternalEmbedder {
    /** Copies [input] to [output]. */
    fun a(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }
}
