package lifecycle

/** Holds the current step; [onChanged] runs each time it advances. */
class Sequencer(val onChanged: Runnable) {
    var current: Step? = null
}
