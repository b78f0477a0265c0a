/*
 * Drives kind 17 with one TokenRefreshState per batch against the process-wide provider and token
 * cache, which setUp resets to oldToken without saving it. refresh() checks that kind 17 clears
 * refreshInProgress and returns the token left current, so each test reads its outcome from the
 * cache.
 */
package app.dispatch

import android.content.Context
import android.util.Pair
import auth.RequestBatch
import auth.RequestCallback
import auth.RequestResponse
import auth.SdkCoreProvider
import auth.SdkRuntime
import auth.TokenRefreshState
import auth.UserToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.TokenAccess
import java.util.Date

/** Token refresh completion (17). */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    private val provider = SdkCoreProvider.instance
    /**
     * Expires at 5,000,000 ms, with the email permission and the graph domain, the values a
     * refresh may keep.
     */
    private val oldToken = UserToken("old", "app", "user-1", setOf("email"), setOf(), setOf(), "web", Date(5_000_000), Date(0), null, "graph")

    @Before
    fun setUp() {
        SdkRuntime.init(RuntimeEnvironment.getApplication(), "app")
        provider.tokenCache().setCurrentToken(oldToken, false)
    }

    private fun refresh(
        response: RequestResponse,
        token: UserToken = oldToken,
        pending: ArrayList<Pair<RequestCallback, RequestResponse>> = ArrayList(),
        fetched: Set<String>? = null,
    ): UserToken? {
        val state = TokenRefreshState(response, token, provider)
        // Marking permissions as fetched is what lets kind 17 take them from the state instead of
        // keeping the old ones.
        if (fetched != null) {
            state.permissions = fetched
            state.permissionsFetched.set(true)
        }
        provider.refreshInProgress.set(true)
        TaskDispatcher(17, pending, RequestBatch(listOf(state))).run()
        assertFalse(provider.refreshInProgress.get())
        return TokenAccess.currentToken()
    }

    @Test
    fun callbacksCompleteBeforeTheTokenIsReplacedAndSaved() {
        var seen: UserToken? = null
        val response = RequestResponse("new", 0, 0, null, null)
        // The callback reads the cache while it runs. Seeing oldToken shows that callbacks
        // complete before the swap, and the response's null domain keeps graph.
        val newToken = refresh(response, pending = arrayListOf(Pair.create(RequestCallback { seen = TokenAccess.currentToken() }, response)))!!
        assertSame(oldToken, seen)
        assertEquals("new", newToken.token)
        assertEquals("graph", newToken.graphDomain)
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences(TokenAccess.PREFERENCES, Context.MODE_PRIVATE)
        assertTrue(saved.getString(TokenAccess.TOKEN_KEY, "")!!.contains("\"token\":\"new\""))
    }

    @Test
    fun expiryComesFromExpiresAtThenExpiresInElseStays() {
        // Seconds become milliseconds: expiresAt 1000 gives 1,000,000 ms and wins over expiresIn,
        // and data access 7 gives 7000 ms.
        val atWins = refresh(RequestResponse(null, 1000, 3600, 7, null))!!
        assertEquals(Date(1_000_000), atWins.expires)
        assertEquals(Date(7000), atWins.dataAccessExpirationTime)
        val before = System.currentTimeMillis()
        // With expiresAt 0, expiresIn 3600 is added to the current time, so subtracting 3,600,000
        // ms must land between the two clock reads. With both at 0, the old expiry stays.
        val fromNow = refresh(RequestResponse("t", 0, 3600, null, null))!!.expires.time - 3_600_000
        assertTrue(fromNow in before..System.currentTimeMillis())
        assertEquals(oldToken.expires, refresh(RequestResponse("t", 0, 0, null, null))!!.expires)
    }

    @Test
    fun permissionsComeFromTheResponseOnlyWhenFetched() {
        assertEquals(setOf("email"), refresh(RequestResponse("t", 0, 0, null, null))!!.permissions)
        // A null access token keeps the old string, while the fetched set replaces the
        // permissions.
        val fetched = refresh(RequestResponse(null, 0, 0, null, null), fetched = setOf("friends"))!!
        assertEquals(setOf("friends"), fetched.permissions)
        assertEquals("old", fetched.token)
    }

    @Test
    fun aReloadedTokenOfTheSameUserIsStillRefreshed() {
        // new String makes an equal but distinct user id, so the user match is by equality.
        val reloaded = UserToken("old", "app", String("user-1".toCharArray()), null, null, null, null, Date(), Date(), null, null)
        assertEquals("t", refresh(RequestResponse("t", 0, 0, null, null), token = reloaded)!!.token)
    }

    @Test
    fun tokenIsLeftAloneForAnotherUserNoCurrentTokenOrNothingNew() {
        val other = UserToken("other", "app", "user-2", null, null, null, null, Date(), Date(), null, null)
        assertSame(oldToken, refresh(RequestResponse("t", 0, 0, null, null), token = other))
        // expiresIn alone, with no token, no expiresAt and nothing fetched, counts as nothing new.
        assertSame(oldToken, refresh(RequestResponse(null, 0, 3600, null, null)))
        provider.tokenCache().setCurrentToken(null, false)
        assertEquals(null, refresh(RequestResponse("t", 0, 0, null, null)))
    }
}
