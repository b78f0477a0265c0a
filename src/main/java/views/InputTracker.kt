package views

import android.widget.EditText

/** Keeps the input views that are tracked, each once. */
class InputTracker {
    val trackedViews = LinkedHashSet<EditText>()

    fun trackView(view: EditText) {
        trackedViews.add(view)
    }
}
