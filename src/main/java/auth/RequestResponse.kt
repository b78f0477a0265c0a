package auth

/** The response of a token refresh request; times are in seconds, 0 or null when not given. */
class RequestResponse(
    val accessToken: String?,
    val expiresAt: Int,
    val expiresIn: Int,
    val dataAccessExpirationTime: Int?,
    val graphDomain: String?,
)
