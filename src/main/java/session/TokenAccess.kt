package session

import android.content.Context
import auth.SdkRuntime
import auth.UserToken
import json.JsonSerializer

/** The cache of the current token. */
class TokenAccess {
    var currentToken: UserToken? = null
        private set

    /** Makes [token] current and, when [save] is true, also stores it as JSON. */
    fun setCurrentToken(token: UserToken?, save: Boolean) {
        currentToken = token
        if (save) {
            SdkRuntime.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(TOKEN_KEY, JsonSerializer().serialize(token)).apply()
        }
    }

    companion object {
        const val PREFERENCES = "token_cache"
        const val TOKEN_KEY = "current_token"
        val instance = TokenAccess()

        fun currentToken(): UserToken? = instance.currentToken
    }
}
