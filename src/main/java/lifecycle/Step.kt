/*
 * Wraps one Runnable, the action of a Sequencer step.
 */
package lifecycle

class Step(val action: Runnable)
