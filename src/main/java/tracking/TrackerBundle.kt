/*
 * Pairs an optional tracker id with an optional DataHolder, both settable.
 */
package tracking

class TrackerBundle {
    var trackerId: String? = null
    var dataHolder: DataHolder? = null
}
