// Stand-in for the marketing SDK's stream event: called members only.
package com.optimove.android.optistream

class OptistreamEvent(val event: String, val metadata: Metadata) {
    fun a(): Metadata = metadata

    class Metadata(val realtime: Boolean) {
        /** Whether the event must go out at once. */
        fun a(): Boolean = realtime
    }
}
