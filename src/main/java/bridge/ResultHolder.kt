package bridge

import io.flutter.plugin.common.MethodChannel

/** Holds the Flutter result that a deferred reply answers. */
class ResultHolder(val result: MethodChannel.Result)
