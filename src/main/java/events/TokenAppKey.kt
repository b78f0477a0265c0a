package events

/** The access token and application id that events are queued under. */
data class TokenAppKey(val accessToken: String?, val applicationId: String)
