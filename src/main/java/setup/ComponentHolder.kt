/*
 * Holds five values of any type, each possibly null, fixed at construction.
 */
package setup

class ComponentHolder(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val fifth: Any?)
