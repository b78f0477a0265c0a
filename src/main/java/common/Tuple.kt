/*
 * Pairs two values of any type, either of which may be null.
 */
package common

class Tuple(val first: Any?, val second: Any?)
