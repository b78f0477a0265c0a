package indexing

/** Reports app events by name; kind 26 runs under its CrashShield guard. */
object EventReporter
