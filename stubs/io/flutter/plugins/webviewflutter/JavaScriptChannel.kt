// Stand-in for Flutter's WebView plugin: called members only.
package io.flutter.plugins.webviewflutter

/** A channel that hands the messages of a page's JavaScript to [handler]. */
class JavaScriptChannel(private val handler: (String) -> Unit) {
    companion object {
        fun a(channel: JavaScriptChannel, message: String) {
            channel.handler(message)
        }
    }
}
