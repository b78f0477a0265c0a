/*
 * Fixes the charset that request bodies are encoded with to UTF-8.
 */
package text

import java.nio.charset.Charset

object TextEncoding {
    val charset: Charset = Charsets.UTF_8
}
