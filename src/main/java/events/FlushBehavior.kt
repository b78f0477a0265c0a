/*
 * The tests show EXPLICIT_ONLY stops the flush that the event count triggers.
 */
package events

enum class FlushBehavior { AUTO, EXPLICIT_ONLY }
