package arrays

/** Membership checks on arrays. */
object ArrayChecks {
    fun contains(array: Array<out Any?>, value: Any?): Boolean = value in array
}
