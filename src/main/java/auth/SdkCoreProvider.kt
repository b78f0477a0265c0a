package auth

import session.TokenAccess
import java.util.concurrent.atomic.AtomicBoolean

class SdkCoreProvider {
    /** Set while a token refresh runs. */
    val refreshInProgress = AtomicBoolean()

    fun tokenCache(): TokenAccess = TokenAccess.instance

    companion object {
        val instance = SdkCoreProvider()
    }
}
