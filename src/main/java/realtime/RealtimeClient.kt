/*
 * Four settable slots for transport, preferences, configuration and serializer, each null until
 * assigned.
 */
package realtime

import android.content.SharedPreferences
import json.JsonSerializer
import network.RequestSender

class RealtimeClient {
    var transport: RequestSender? = null
    var preferences: SharedPreferences? = null
    var configs: Any? = null
    var serializer: JsonSerializer? = null
}
