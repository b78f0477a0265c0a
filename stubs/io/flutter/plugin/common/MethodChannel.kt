// Stand-in for Flutter's MethodChannel: called members only.
package io.flutter.plugin.common

class MethodChannel {
    /** The reply to one method call; the host hands it in. */
    interface Result {
        fun success(result: Any?)
    }
}
