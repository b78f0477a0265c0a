// Stand-in for androidx.fragment's strict mode: called members only.
package androidx.fragment.app.strictmode

open class Violation(message: String?) : RuntimeException(message)
