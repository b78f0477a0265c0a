package auth

/** A batch of requests and the callbacks that complete it. */
class RequestBatch(val callbacks: List<Any?>)
