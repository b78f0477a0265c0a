// Stand-in for Apache Tika's ExternalParser: called members only.
package org.apache.tika.parser.external

import java.io.InputStream

object ExternalParser {
    /** Writes [input] into the process's standard input and closes it. */
    fun b(process: Process, input: InputStream) {
        process.outputStream.use { input.copyTo(it) }
    }
}
