// Stand-in for androidx.fragment's strict mode: called members only.
package androidx.fragment.app.strictmode

import android.util.Log

object FragmentStrictMode {
    private const val TAG = "FragmentStrictMode"

    fun interface OnViolationListener {
        fun onViolation(violation: Violation?)
    }

    /** Carries the app's violation listener. */
    class Policy(val listener: OnViolationListener)

    fun a(fragmentName: String?, violation: Violation?) {
        Log.e(TAG, "Policy violation in $fragmentName", violation)
    }

    fun b(policy: Policy, violation: Violation?) {
        policy.listener.onViolation(violation)
    }
}
