package indexing

import auth.UserToken
import json.JsonSerializer

object IndexRequests {
    /** The request body: the view tree, the application id and the token's string when there is one. */
    fun build(tree: String, token: UserToken?, applicationId: String): String =
        JsonSerializer().serialize(mapOf("tree" to tree, "app_id" to applicationId, "access_token" to token?.token))
}
