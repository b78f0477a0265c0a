// Stand-in for Apache Tika's TotalCounter: called members only.
package org.apache.tika.pipes.pipesiterator

/** Counts the items of a pipeline. */
class TotalCounter(private val items: Iterable<*>) {
    fun getTotalCount(): Long = items.count().toLong()
}
