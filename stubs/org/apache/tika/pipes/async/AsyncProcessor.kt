// Stand-in for Apache Tika's AsyncProcessor: called members only.
package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCounter

class AsyncProcessor {
    var totalCount = -1L

    companion object {
        /** Keeps the counter's total on the processor. */
        fun f(processor: AsyncProcessor, counter: TotalCounter) {
            processor.totalCount = counter.getTotalCount()
        }
    }
}
