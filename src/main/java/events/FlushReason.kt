/*
 * Why a flush ran: the count threshold passed or the timer fired.
 */
package events

enum class FlushReason { EVENT_THRESHOLD, TIMER }
