package tracking

/** Four slots of tracking state; a pending holder keeps its queued calls in [fourth]. */
class DataHolder(val type: Int) {
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null

    /** Runs the queued calls in order; one that throws stops the rest. */
    fun process(items: List<Any?>) {
        for (item in items) (item as Runnable).run()
    }
}
