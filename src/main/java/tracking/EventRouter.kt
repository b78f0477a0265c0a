package tracking

import com.optimove.android.optistream.b_2
import identity.ContextProvider
import realtime.RealtimeClient

/** Routes tracked events to the stream handler and the realtime client. */
class EventRouter(
    val config: Any?,
    val streamHandler: b_2,
    val realtimeClient: RealtimeClient,
    val contextProvider: ContextProvider,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
)
