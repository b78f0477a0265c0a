/*
 * Each run rebuilds the capture from the live views, so kind 28 always gets the tree as it stands
 * at that moment.
 */
package indexing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dispatch.TaskDispatcher
import json.JsonSerializer
import java.util.TimerTask

/** Captures the tree under [rootView] as JSON and hands it to kind 28. */
class IndexingTask(private val indexer: ViewIndexer, private val rootView: View) : TimerTask() {
    override fun run() {
        TaskDispatcher(28, JsonSerializer().serialize(describe(rootView)), indexer).run()
    }

    /**
     * Recurses through each child in index order; a view that is no TextView gets null text, and
     * one that is no ViewGroup gets null children.
     */
    private fun describe(view: View): Map<String, Any?> = mapOf(
        "class" to view.javaClass.name,
        "text" to (view as? TextView)?.text?.toString(),
        "children" to (view as? ViewGroup)?.let { group -> (0 until group.childCount).map { describe(group.getChildAt(it)) } },
    )
}
