package events

import android.os.Bundle

/** An app event: its name and the bundle's values as a plain map, so that it serializes. */
class LoggedEvent(val name: String, params: Bundle?) {
    @Suppress("DEPRECATION")
    val values: Map<String, Any?> = params?.keySet()?.associateWith { params.get(it) } ?: emptyMap()
}
