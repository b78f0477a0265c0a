/*
 * Holds an access token with its application, user, granted, declined and expired permissions,
 * source, expiry dates and graph domain.
 */
package auth

import java.util.Date

class UserToken(
    val token: String,
    val applicationId: String,
    val userId: String,
    val permissions: Set<String>?,
    val declinedPermissions: Set<String>?,
    val expiredPermissions: Set<String>?,
    val source: String?,
    val expires: Date,
    val lastRefresh: Date,
    val dataAccessExpirationTime: Date?,
    val graphDomain: String?,
)
