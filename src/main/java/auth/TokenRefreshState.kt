package auth

import java.util.concurrent.atomic.AtomicBoolean

/** The state of one refresh of [token]: its response and, once fetched, its permissions. */
class TokenRefreshState(val result: RequestResponse, val token: UserToken, val owner: SdkCoreProvider) {
    val permissionsFetched = AtomicBoolean()
    var permissions: Set<String>? = null
    var declinedPermissions: Set<String>? = null
    var expiredPermissions: Set<String>? = null
}
